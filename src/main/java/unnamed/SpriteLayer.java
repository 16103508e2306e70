/*
 * Runs the sprite commands of a script VM: handle picks a handler by command code, and the handler
 * pops its arguments from the VM and, for queries and creations, pushes one result back. State
 * lives in four tables, panels, sprite sheets, sequences and sprites; sequence and sprite ids are
 * positions in their vectors, freed slots are set to null so other ids stay fixed, and a bad id or
 * wrong-typed handle is ignored or answered with -1 or 0. The VM that first calls handle is kept
 * in the static vm, which panels use for dirty areas, and time advances only through the tick
 * command.
 */
package unnamed;

import java.util.Vector;

public class SpriteLayer extends ProtocolHandler {
  private boolean ready;
  private Vector panels;
  private Vector sheets;
  private Vector instances;
  private Vector sprites;
  /**
   * Set by every constructor call, so the last layer built is the one reachable here.
   */
  public static SpriteLayer instance=null;
  public static ScriptVm vm=null;
  public CallbackScheduler scheduler=null;
  public SpriteLayer() {
    ready=false;
    panels=new Vector();
    sheets=new Vector();
    instances=new Vector();
    sprites=new Vector();
    instance=this;
    scheduler=new CallbackScheduler();
  }
  /**
   * Sprites with a negative id, and events sent before any VM is known, are dropped; otherwise id,
   * code and value go to the VM as one bundle of Integers.
   */
  public void sendSpriteEvent(AnimatedSprite sprite,int eventCode,int eventValue) {
    int spriteID=sprite.id;
    if((spriteID<0)||(vm==null))
      return;
    Vector bundle=new Vector();
    bundle.addElement(new Integer(spriteID));
    bundle.addElement(new Integer(eventCode));
    bundle.addElement(new Integer(eventValue));
    vm.loadBundle("SpriteV01",0,this,bundle);
  }
  public void onSpriteUpdate(AnimatedSprite sprite, Sequence seq) {
    return;
  }
  /**
   * Reads x, y, width and height in that order and pushes the new panel back as its handle.
   */
  private void createPanel(ScriptVm c) {
    int x=c.popInt();
    int y=c.popInt();
    int width=c.popInt();
    int height=c.popInt();
    Panel panel=new Panel(x,y,width,height);
    if((panel!=null)) {
      panels.addElement(panel);
      c.pushCodec(panel);
    }
  }
  /**
   * Empties the panel and frees its sprites' ids in the shared table, but keeps the panel
   * registered.
   */
  private void refreshPanel(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    if((_target instanceof Panel)) { ((Panel)_target).clearSprites(sprites); }
  }
  /**
   * A handle that is not a panel is still looked for in the panel list; removeElement leaves the
   * list unchanged when it is absent.
   */
  private void removePanel(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    if((_target instanceof Panel)) { ((Panel)_target).clearSprites(sprites); }
    panels.removeElement(_target);
  }
  /**
   * The size is popped even when the handle is not a panel, so every call consumes the same
   * arguments.
   */
  private void resizePanel(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    int width=c.popInt();
    int height=c.popInt();
    if((_target instanceof Panel)) { ((Panel)_target).setSize(width,height); }
  }
  /**
   * The deltas are popped even when the handle is not a panel.
   */
  private void movePanel(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    int _deltaX=c.popInt();
    int _deltaY=c.popInt();
    if((_target instanceof Panel)) { ((Panel)_target).moveBy(_deltaX,_deltaY); }
  }
  /**
   * Pushes the new, empty sheet as the handle that later sheet commands pop.
   */
  private void createSheet(ScriptVm c) {
    SpriteSheet sheet=new SpriteSheet();
    if((sheet!=null)) { sheets.addElement(sheet); }
    c.pushCodec(sheet);
  }
  /**
   * Every sequence built on this sheet loses it first, so frame size queries on those sequences
   * then return 0 instead of reading the cleared sheet.
   */
  private void releaseSheet(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    if((_target instanceof SpriteSheet)) {
      SpriteSheet _root=(SpriteSheet)_target;
      for(int k=(0);(k < instances.size());k++) {
        Sequence instance=(Sequence)instances.elementAt(k);
        if(((instance!=null)&&(instance.sheet!=null))) {
          if(((instance.sheet!=null)&&(instance.sheet==_root))) { instance.sheet=null; }
        }
      }
      _root.clear();
      sheets.removeElement(_target);
    }
  }
  /**
   * The path is resolved against the shared VM's URL and opened through the calling VM before the
   * frame is added; -1 is pushed when the handle is not a sheet.
   */
  private void loadSheet(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    String basePath=c.popString();
    int srcX=c.popInt();
    int srcY=c.popInt();
    int width=c.popInt();
    int height=c.popInt();
    int offsetY=c.popInt();
    int frameID=-1;
    if((_target instanceof SpriteSheet)) {
      SpriteSheet sheet=(SpriteSheet)_target;
      if((sheet!=null)) {
        String finalPath=ScriptVm.resolveUrl(vm.getUrl(),basePath);
        c.openResource(finalPath,null);
        frameID=sheet.addFrame(finalPath,srcX,srcY,width,height,offsetY);
      }
    }
    c.pushInt(frameID);
  }
  /**
   * Pops the sheet handle, then the frame index passed to removeFrame.
   */
  private void removeSheetFrame(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    int frameIndex=c.popInt();
    if((_target instanceof SpriteSheet)) {
      SpriteSheet sheet=(SpriteSheet)_target;
      if((sheet!=null)) { sheet.removeFrame(frameIndex); }
    }
  }
  /**
   * Unlike sprite ids, removed sequence slots are never reused: each new sequence is appended.
   */
  private void createInstance(ScriptVm c) {
    ProtocolHandler _newPc=c.popCodec();
    int startFrame=c.popInt();
    int extent=c.popInt();
    int interval=c.popInt();
    int repeats=c.popInt();
    boolean looping=c.popBool();
    int slotID=-1;
    if((_newPc instanceof SpriteSheet)) {
      SpriteSheet _root3=(SpriteSheet)_newPc;
      if((_root3!=null)) {
        Sequence sequence=new Sequence(_root3,startFrame,extent,interval,repeats,looping);
        instances.addElement(sequence);
        // Instance ids are vector positions; removeInstance leaves a null hole, so ids stay put.
        slotID=instances.size()-1;
      }
    }
    c.pushInt(slotID);
  }
  private void removeInstance(ScriptVm c) {
    int instanceID=c.popInt();
    // Ids outside the table are ignored; a freed slot passes the range test but skips the panel
    // pass and is set to null again.
    if((instanceID>-1)&&(instanceID<instances.size())) {
      Sequence _instance=(Sequence)instances.elementAt(instanceID);
      if((_instance!=null)) {
        for(int p=(0);(p < panels.size());p++) {
          Panel panel=(Panel)panels.elementAt(p);
          if((panel!=null)) { panel.updateInstance(_instance); }
        }
      }
      // Every panel drops the sequence from its sprites before it leaves the table, so no sprite
      // keeps a removed instance. The slot is set to null, so later ids do not shift.
      instances.setElementAt(null,instanceID);
    }
  }
  /**
   * The frame read is the sequence's start frame plus the offset, so start 4 and offset 2 reads
   * frame 6; any missing link yields 0.
   */
  private void getFrameWidth(ScriptVm c) {
    int index=c.popInt();
    int frameOffset=c.popInt();
    int _clipWidth=0;
    if((index>-1)&&(index<instances.size())) {
      Sequence _instance=(Sequence)instances.elementAt(index);
      if((_instance!=null)) {
        SpriteSheet sheet=_instance.sheet;
        if((sheet!=null)) {
          Frame frame=sheet.getFrame(_instance.startFrame+frameOffset);
          if((frame!=null)) { _clipWidth=frame.width; }
        }
      }
    }
    c.pushInt(_clipWidth);
  }
  private void getFrameHeight(ScriptVm c) {
    int index=c.popInt();
    int frameOffset=c.popInt();
    int _clipHeight=0;
    if((index>-1)&&(index<instances.size())) {
      Sequence _instance=(Sequence)instances.elementAt(index);
      if((_instance!=null)) {
        SpriteSheet sheet=_instance.sheet;
        if((sheet!=null)) {
          Frame frame=sheet.getFrame(_instance.startFrame+frameOffset);
          if((frame!=null)) { _clipHeight=frame.height; }
        }
      }
    }
    c.pushInt(_clipHeight);
  }
  /**
   * The id comes from nextSpriteSlot, so a table [s0, null, s2] gives id 1 and fills the hole,
   * while [s0, s1] gives id 2 and appends. The same sprite goes into the panel and into the shared
   * table, so later commands can reach it by id alone.
   */
  private void createSprite(ScriptVm c) {
    ProtocolHandler _target=c.popCodec();
    Panel panel=null;
    int reuseSpriteID=-1;
    if((_target!=null)&&(_target instanceof Panel)) {
      panel=(Panel)_target;
      if((panel!=null)&&(sprites!=null)) {
        reuseSpriteID=nextSpriteSlot();
        AnimatedSprite sprite=new AnimatedSprite(panel,reuseSpriteID);
        if((sprite!=null)) {
          panel.addSprite(sprite);
          if((reuseSpriteID < sprites.size())) { sprites.setElementAt(sprite,reuseSpriteID); }
          else { sprites.addElement(sprite); }
          reuseSpriteID=sprite.id;
        }
      }
    }
    c.pushInt(reuseSpriteID);
  }
  /**
   * The table entry is cleared first, then every panel is asked to drop the sprite with that id;
   * panels without a sprite of that id do nothing, and the id is free for the next createSprite.
   */
  private void removeSprite(ScriptVm c) {
    int spriteID=c.popInt();
    if( (sprites!=null)&&(spriteID >= 0)
      &&((spriteID < sprites.size()))
      &&(sprites.elementAt(spriteID)!=null)) {
      sprites.setElementAt(null,spriteID);
      for(int i=(0);(i < panels.size());i++) {
        Panel _panel=(Panel)panels.elementAt(i);
        if((_panel!=null)) { _panel.removeSpriteAtIndex(spriteID); }
      }
    }
  }
  /**
   * Pops the sprite id, then the sequence id; either one out of range, or a freed slot, leaves the
   * sprite unchanged.
   */
  private void attachInstance(ScriptVm c) {
    int spriteID=c.popInt();
    int index=c.popInt();
    AnimatedSprite sprite;
    if((sprites!=null)&&(spriteID >= 0)&&(spriteID < sprites.size())) {
      sprite=(AnimatedSprite)sprites.elementAt(spriteID);
      if((sprite!=null)&&(instances!=null)&&(index > -1)
        &&((index < instances.size()))) {
        Sequence instance=(Sequence)instances.elementAt(index);
        if((instance!=null)) { sprite.addSequence(instance); }
      }
    }
  }
  /**
   * Mirrors attachInstance with the same argument order, removing the sequence from the sprite.
   */
  private void detachInstance(ScriptVm c) {
    int spriteID=c.popInt();
    int index=c.popInt();
    AnimatedSprite sprite;
    if((sprites!=null)&&(spriteID >= 0)
      &&((spriteID < sprites.size()))) {
      sprite=(AnimatedSprite)sprites.elementAt(spriteID);
      if((sprite!=null)&&(index > -1)&&((index < instances.size()))) {
        Sequence instance=(Sequence)instances.elementAt(index);
        if((instance!=null)) { sprite.removeSequence(instance); }
      }
    }
  }
  private void stopSprite(ScriptVm c) {
    int spriteID=c.popInt();
    AnimatedSprite sprite;
    if((sprites!=null)&&(spriteID >= 0)&&(spriteID < sprites.size())
      &&(((sprite=(AnimatedSprite)sprites.elementAt(spriteID))!=null))) {
      sprite.clearSequences();
    }
  }
  /**
   * Reads x, y, duration, speed and the loop flag in that order for addTween.
   */
  private void playSprite(ScriptVm c) {
    int spriteID=c.popInt();
    int x=c.popInt();
    int y=c.popInt();
    int duration=c.popInt();
    int speed=c.popInt();
    boolean loop=c.popBool();
    AnimatedSprite sprite;
    if((sprites!=null)&&(spriteID >= 0)
      &&(spriteID < sprites.size())
      &&(((sprite=(AnimatedSprite)sprites.elementAt(spriteID))!=null))) {
      sprite.addTween(x,y,duration,speed,loop);
    }
  }
  /**
   * Pops the sprite id, then the x and y given to finishTween.
   */
  private void finishSpriteTween(ScriptVm c) {
    int index=c.popInt();
    int targetX=c.popInt();
    int targetY=c.popInt();
    AnimatedSprite sprite;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((sprite=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      sprite.finishTween(targetX,targetY);
    }
  }
  /**
   * Only clearTweens is called; the sprite's sequences stay attached.
   */
  private void clearSprite(ScriptVm c) {
    int spriteID=c.popInt();
    AnimatedSprite sprite;
    if((sprites!=null)&&(spriteID >= 0)
      &&(spriteID < sprites.size())
      &&(((sprite=(AnimatedSprite)sprites.elementAt(spriteID))!=null))) {
      sprite.clearTweens();
    }
  }
  /**
   * Pops the sprite id, then x, y and z for setPosition.
   */
  private void setSpritePosition(ScriptVm c) {
    int index=c.popInt();
    int x=c.popInt();
    int y=c.popInt();
    int z=c.popInt();
    AnimatedSprite _source;
    if( (sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((_source=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      _source.setPosition(x,y,z);
    }
  }
  /**
   * Pushes -1 when the id does not name a live sprite.
   */
  private void getSpriteX(ScriptVm c) {
    int _clipX=-1;
    int index=c.popInt();
    AnimatedSprite _source;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((_source=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      _clipX=_source.x;
    }
    c.pushInt(_clipX);
  }
  private void getSpriteY(ScriptVm c) {
    int _clipY=-1;
    int index=c.popInt();
    AnimatedSprite _source;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((_source=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      _clipY=_source.y;
    }
    c.pushInt(_clipY);
  }
  /**
   * Reports the sprite's z field, or -1 when there is no sprite.
   */
  private void getSpriteState(ScriptVm c) {
    int state=-1;
    int index=c.popInt();
    AnimatedSprite _source;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((_source=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      state=_source.z;
    }
    c.pushInt(state);
  }
  /**
   * Pops the sprite id, then the flag passed to setPlaying.
   */
  private void setSpriteFlag(ScriptVm c) {
    int index=c.popInt();
    boolean flag=c.popBool();
    AnimatedSprite _target;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((_target=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      _target.setPlaying(flag);
    }
  }
  /**
   * Size comes from the sprite's current frame and is 0 when there is no sprite or no frame.
   */
  private void getSpriteWidth(ScriptVm c) {
    int index=c.popInt();
    int _clipWidth=0;
    AnimatedSprite sprite;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((sprite=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      Frame frame=sprite.getCurrentFrame();
      if((frame!=null)) { _clipWidth=frame.width; }
    }
    c.pushInt(_clipWidth);
  }
  private void getSpriteHeight(ScriptVm c) {
    int index=c.popInt();
    int _clipHeight=0;
    AnimatedSprite sprite;
    if((sprites!=null)&&(index >= 0)&&(index < sprites.size())
      &&(((sprite=(AnimatedSprite)sprites.elementAt(index))!=null))) {
      Frame frame=sprite.getCurrentFrame();
      if((frame!=null)) { _clipHeight=frame.height; }
    }
    c.pushInt(_clipHeight);
  }
  /**
   * Alarms and tickers that fall due fire inside this call, before the command returns.
   */
  private void tickScheduler(ScriptVm c) {
    int elapsed=c.popInt();
    scheduler.tick(elapsed);
  }
  // Returns the first free slot in the sprite table, or the end of the table
  private int nextSpriteSlot() {
    if((sprites!=null)) {
      for(int index=(0);(index < sprites.size());index++) {
        if((sprites.elementAt(index)==null)) { return index; }
      }
    }
    return sprites.size();
  }
  /**
   * The first VM to send any command becomes the shared vm and stays so; unknown codes do nothing.
   */
  public void handle(int command,int arg,ScriptVm handler) {
    if((SpriteLayer.vm==null)) { SpriteLayer.vm=handler; }
    switch(command) {
    case 0x0:
      tickScheduler(handler);
    break;
    case 0x1:
      createPanel(handler);
    break;
    case 0x2:
      refreshPanel(handler);
    break;
    case 0x3:
      removePanel(handler);
    break;
    case 0x4:
      resizePanel(handler);
    break;
    case 0x5:
      movePanel(handler);
    break;
    case 0x6:
      createSheet(handler);
    break;
    case 0x7:
      releaseSheet(handler);
    break;
    case 0x8:
      loadSheet(handler);
    break;
    case 0x9:
      removeSheetFrame(handler);
    break;
    case 0xA:
      createInstance(handler);
    break;
    case 0xB:
      removeInstance(handler);
    break;
    case 0xC:
      getFrameWidth(handler);
    break;
    case 0xD:
      getFrameHeight(handler);
    break;
    case 0xE:
      createSprite(handler);
    break;
    case 0xF:
      removeSprite(handler);
    break;
    case 0x10:
      attachInstance(handler);
    break;
    case 0x11:
      detachInstance(handler);
    break;
    case 0x12:
      stopSprite(handler);
    break;
    case 0x13:
      playSprite(handler);
    break;
    case 0x14:
      finishSpriteTween(handler);
    break;
    case 0x15:
      clearSprite(handler);
    break;
    case 0x16:
      setSpritePosition(handler);
    break;
    case 0x17:
      getSpriteX(handler);
    break;
    case 0x18:
      getSpriteY(handler);
    break;
    case 0x19:
      getSpriteState(handler);
    break;
    case 0x1A:
      setSpriteFlag(handler);
    break;
    case 0x1B:
      getSpriteWidth(handler);
    break;
    case 0x1C:
      getSpriteHeight(handler);
    break;
    default:
    break;
   }
  }
}

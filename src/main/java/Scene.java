import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene
{
    // Actor data read from the scene file, discarded once the actors are spawned.
    private short[][] actorData = null;
    
    public MapLoader backdrop = null;
    
    private int flags;
   
    private short sceneId;
    public short actorCount;
    public short livingCount;
    private byte pendingSlot = -1;
    public byte offsetX = 0;
    public byte offsetY = 0;
    public byte cameraActorId  = 0;
    public byte musicTrack  = 0; 
    private byte actorType = 0;
    public Sprite spawnSource = null;
    private Image tileImage = null;
    private short tileWidth = 0;
    private short tileHeight = 0;
    
    /**
     * Must run once after load(): it clears actorData at the end, so a second call with actors
     * throws NullPointerException.
     */
    public final void spawnActors()
    {   
        GameCanvas.lastCreatedIndex = actorCount;
        // Leaves 15 spare slots past actorCount; lastCreatedIndex points at the first of them.
        GameCanvas.actors = new Sprite[actorCount + 15];
        musicTrack = -1;
        // musicTrack and cameraActorId stay -1 here unless an entry with flag 8 sets cameraActorId.
        cameraActorId = -1;
        // Process entities.
        for (short i = 0; i < actorCount; ++i)
        {
            // Column 0 is the type; the flag checks below run before the create bit, so flag 2, 8
            // and 16 entries are handled without it.
            short type = actorData[i][0];
            // Get scroll speed parameters
            if (ResourceLoader.hasFlag(type, 2))
            {
                // Overwrite scroll speed.
                GameCanvas.scrollSpeed = actorData[i][16];
                // Load backdrop image
                tileImage = Codec.loadImage(String.valueOf(actorData[i][15]));
                // Calc pixelWidth and pixelHeight of this image
                tileWidth = (short)tileImage.getWidth();
                // backdrop must already be loaded; cameraX centres the tile, e.g. a 480-pixel
                // backdrop and 240-pixel tile give 120.
                tileHeight = (short)tileImage.getHeight();
                // Set camera to middle of backdrop:
                GameCanvas.cameraX = (backdrop.pixelWidth - tileWidth) >> 1;
                // Init offsets:
                offsetX = (byte)actorData[i][17];
                // Columns 17 and 18 are narrowed to byte, so values outside -128 to 127 wrap.
                offsetY = (byte)actorData[i][18];
                // Enable effect set
                EffectsManager.enable(pendingSlot);
            }
            else if (ResourceLoader.hasFlag(type, 8))
            {
                cameraActorId = (byte)actorData[i][6];
            }
            // Load the source that drops are cloned from (only while none is set)
            else if (ResourceLoader.hasFlag(type, 16))
            {
                if (spawnSource == null)
                {
                    spawnSource = GameCanvas.newActorByType(type);
                    spawnSource.load(actorData[i]);
                }
            }
            // Actors without the create flag are skipped
            else if ((actorData[i][2]
                      & 2) != 2)
            {
                // Skipped and failed entries leave actors[i] null, so readers of actors must allow
                // null slots.
                new StringBuffer().append("produceActor():actorID=").append(i)
                        .append("'创建'标记为空").toString();
                continue;
            }
            // Reuse the existing hero for this slot.
            else if (ResourceLoader.categories[type] == 0)
            {
                // Reuses GameCanvas.hero, not this scene's spawnSource; column 6 is overwritten
                // before load so the hero keeps its stage sprite.
                actorType = (byte)actorData[i][1];
                // Overwrite current sprite
                actorData[i][6] = GameCanvas.heroSpriteIds[GameCanvas.hero.stage];
                // Load parameters for our original actor.
                GameCanvas.hero.load(actorData[i]);
                GameCanvas.actors[i] = GameCanvas.hero;
                // slot comes from column 1 and is set after load.
                GameCanvas.hero.slot = actorType;
            }
            // Create others
            else
            {
                GameCanvas.actors[i] = GameCanvas.newActorByType(type);
                
                if (GameCanvas.actors[i] != null)
                {
                    if (ResourceLoader.hasFlag(type, 1))
                    {
                        // livingCount is not reset here, so it only counts up across calls.
                        ++livingCount;  // Collect living actors
                    }
                    
                    GameCanvas.actors[i].init(actorData[i]);
                    new StringBuffer().append("produceActor():actorID=").append(i).toString();
                }
                else
                {
                    new StringBuffer().append("produceActor(): failed!actorID=").append(i).toString();
                }
            }
        }
        
        // Data processing is complete, discard it.
        actorData = null;
    }
 
    /**
     * File layout: a short table count, count + 1 int offsets, then the tables; each table is a
     * short count followed by UTF strings.
     */
    private static String[] loadStrings(int nStringID)
    {
        DataInputStream in = null;
        int[] stringAddr = null;
        String[] content = null;
        try
        {
            in = ResourceLoader.openStream("/bin/string.bin");
            
            // Read the number of string tables present.
            short nStringCount = in.readShort();
            
            // Read the offsets of the string tables.
            stringAddr = new int[nStringCount + 1];
            // Offsets are skipped from the end of the offset table, not the file start; a negative
            // id reads right after the table with no skip.
            for (int i = 0; i < stringAddr.length; ++i)
            {
                stringAddr[i] = in.readInt();
            }
            
            // Skip to the requested string table.
            if (nStringID >= 0)
                in.skip(stringAddr[nStringID]);
                
            // Read the specific string data stored there.
            nStringCount = in.readShort();
            content = new String[nStringCount];
            for (int i = 0; i < content.length; ++i)
            {
                content[i] = in.readUTF();
            }
            
            in.close();
        }
        catch (Exception e)
        {
            // On any read failure the result is null, or an array with trailing null entries.
            e.printStackTrace();
        }
        
        return content;
    }
    public static Scene load(byte nScene)
    {
        DataInputStream in = null;
        Scene scene = null;
        try
        {
            in = ResourceLoader.openStream("/bin/scenes.bin");
            
            scene = new Scene();
            
            {
                // configValues[nScene] is the byte offset of this scene from the file start.
                in.skip(ResourceLoader.configValues[nScene]);
                scene.sceneId = in.readShort();
                // Unused short
                in.readShort();
                // Scene flags
                scene.flags = in.readInt();
                // Unused short
                in.readShort();
                // Actor count in one scene.
                scene.actorCount = in.readShort();
                
                // Read addresses for actor data:
                int[] offsets = new int[scene.actorCount + 1];
                for (int i = 0; i < offsets.length; ++i)
                {
                    offsets[i] = in.readInt();
                }
                
                // Read actor data.
                scene.actorData = new short[scene.actorCount][];
                for (int i = 0; i < scene.actorData.length; ++i)
                {
                    // Entries are read back to back, so offsets must be contiguous; an entry holds
                    // half its byte gap, e.g. offsets 40 and 80 give 20 shorts.
                    scene.actorData[i] = new short[(offsets[i + 1] - offsets[i]) >> 1];
                    // Read actor data at this index.
                    for (int n = 0; n < scene.actorData[i].length; ++n)
                        scene.actorData[i][n] = in.readShort();
                }
                
                // Done.
                in.close();
            }
            
            // Load the scene's strings (result unused)
            {
                loadStrings(scene.sceneId);
            }
            scene.backdrop = MapLoader.load(nScene);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If openStream throws the result is null; a later failure returns a partly filled Scene.
        return scene;
    }
    public final void renderBackground(Graphics g)
    {
        int nTileOffY = GameCanvas.cameraY % tileHeight;
        // Java % keeps the sign: cameraY -50 with 64-pixel tiles gives -50 + 64 = 14.
        if (nTileOffY < 0)
            nTileOffY += tileHeight;
        // Runs until y passes the offset plus 320, so the shifted rows still cover all 320 pixels.
        for (short y = 0; y <= nTileOffY + 320; y += tileHeight)
        {
            // draw repeat in y axis only
            g.drawImage(tileImage, 120, y - nTileOffY,
                        Graphics.TOP | Graphics.HCENTER);
        }
    }
    public final boolean hasFlag(byte flag)
    {
        if ((flags & flag) != 0)
            return true;
        else
            return false;
    }
    public final void release()
    {
        tileImage = null;
        spawnSource = null;
        backdrop = null;
        actorData = null;
        
        EffectsManager.disable(pendingSlot);
    }
}

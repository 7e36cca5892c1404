/*
 * Loads a sprite pack, either the shared resource "rs" or a fighter's file, into a frame table, a
 * shared pngData block and one pixelData array holding every frame, then builds each frame on
 * demand as an in-memory PNG decoded by Image.createImage. Decoded images sit in six slots keyed
 * by frame index: getImage searches them and cacheImage fills the first empty slot or else slot 5.
 * loadFile empties the slots, reads the fighter's animation arrays from the same stream and
 * preloads slots 0 to 4 through setupFrames. downloadRecord copies a file from the network into a
 * record store, which loadFile then prefers over the packaged resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SpriteCache {

    public static final byte[] PNG_HEADER = new byte[]
    {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 22, 0, 0, 0, 49, 8, 3, 0, 0, 0};
    public static final byte[] PNG_TRNS_CHUNK = new byte[]
    {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 68, 65, 84};
    public static final byte[] PNG_IEND_CHUNK = new byte[]
    {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * One row per frame: entries 0 and 1 go into the header, entry 2 is the frame's offset in
     * pixelData and entry 3 its byte length; loadTable and loadFile both replace it, so frames are
     * built from whichever pack was read last.
     */
    public short[][] frameTable;
    public byte[] pixelData;
    public Image[] images = new Image[6];
    /**
     * imageKeys[k] is the frame index held in images[k].
     */
    public byte[] imageKeys = new byte[6];
    public byte[] pngData;

    public SpriteCache()
    {
    }

    /**
     * Writes j big-endian into four bytes from i; e.g. 300 becomes 0, 0, 1, 44.
     */
    public static void writeInt(byte buffer[], int i, int j)
    {
        buffer[i++] = (byte)(j >> 24);
        buffer[i++] = (byte)(j >> 16);
        buffer[i++] = (byte)(j >> 8);
        buffer[i++] = (byte)j;
    }

    public Image buildImage(int idx)
        throws Exception
    {
        // Fails early when under 10000 bytes are free after collection; cacheImage retries up to
        // 10 times.
        System.gc();
        if(Runtime.getRuntime().freeMemory() < 10000L)
            throw new Exception();
        short offset = frameTable[idx][2];
        short length = frameTable[idx][3];
        // Size is length plus pngData.length plus the fixed parts: 29 header bytes, 4 leading
        // frame bytes, 21 and 12 trailer bytes, less the 4 frame bytes already in length, so 29 +
        // 4 + 21 + 12 - 4 = 62.
        byte pngBuffer[] = new byte[length + pngData.length + 62];
        System.arraycopy(PNG_HEADER, 0, pngBuffer, 0, PNG_HEADER.length);
        // The first four frame bytes go between the header and pngData; the rest follow
        // PNG_TRNS_CHUNK.
        System.arraycopy(pixelData, offset, pngBuffer, PNG_HEADER.length, 4);
        System.arraycopy(pngData, 0, pngBuffer, PNG_HEADER.length + 4, pngData.length);
        System.arraycopy(PNG_TRNS_CHUNK, 0, pngBuffer, PNG_HEADER.length + 4 + pngData.length, PNG_TRNS_CHUNK.length);
        System.arraycopy(pixelData, offset + 4, pngBuffer, PNG_HEADER.length + 4 + PNG_TRNS_CHUNK.length + pngData.length, length - 4);
        // The end chunk starts at 29 + 4 + pngData.length + 21 + (length - 4), which is length +
        // pngData.length + 50.
        System.arraycopy(PNG_IEND_CHUNK, 0, pngBuffer, length + pngData.length + 50, PNG_IEND_CHUNK.length);
        // Frame entries 0 and 1 overwrite header bytes 16 to 23, each widened from short to int.
        writeInt(pngBuffer, 16, frameTable[idx][0]);
        writeInt(pngBuffer, 16 + 4, frameTable[idx][1]);
        // Writes length - 8 at byte 13 of the copied PNG_TRNS_CHUNK; a 100-byte frame writes 92.
        writeInt(pngBuffer, PNG_HEADER.length + 4 + pngData.length + 13, length - 4 - 4);
        return Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    public void loadTable()
    {
        // Any failure is swallowed, leaving the fields from an earlier load or null.
        try
        {
            System.gc();
            // Stream layout: frame count, pngData length and bytes, four shorts per frame, then
            // pixel data.
            DataInputStream datainputstream = new DataInputStream(WWF.instance.getClass().getResourceAsStream("rs"));
            short frameCount = datainputstream.readShort();
            pngData = new byte[datainputstream.readShort()];
            datainputstream.readFully(pngData);
            frameTable = new short[frameCount][4];
            for(int j = 0; j < frameCount; j++)
            {
                for(int k = 0; k < 4; k++)
                    frameTable[j][k] = datainputstream.readShort();

            }

            // Sized from the last frame's offset plus length, so the last row must end furthest;
            // offset 5000 and length 300 give 5300 bytes.
            pixelData = new byte[frameTable[frameCount - 1][2] + frameTable[frameCount - 1][3]];
            datainputstream.readFully(pixelData);
            datainputstream.close();
        }
        catch(Exception e) { }
    }

    public void loadFile(Fighter fighter, int fileIdx)
    {
        // fileIdx picks a name from WrestlingCanvas.fileNames; the leading slash is part of both
        // the record store name and the resource path.
        String filename = "/" + WrestlingCanvas.fileNames[fileIdx];
        // Cached images belong to the previous pack, so the slots are emptied first.
        clear();
        System.gc();
        DataInputStream datainputstream = null;
        // Up to 10 attempts, each rereading from the start; after the last failure the fighter
        // arrays may hold partly read data.
        for(int retry = 0; retry < 10; retry++)
        {
            try
            {
                // A downloaded copy in a record store wins over the packaged resource; its bytes
                // are in memory before the store is closed.
                if(WWF.recordStoreExists(filename))
                {
                    RecordStore recordstore = RecordStore.openRecordStore(filename, false);
                    try
                    {
                        datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                    }
                    finally
                    {
                        recordstore.closeRecordStore();
                    }
                } else
                {
                    InputStream inputstream = WWF.instance.getClass().getResourceAsStream(filename);
                    datainputstream = new DataInputStream(inputstream);
                }
                // Each read fills the array to its length, so the Fighter arrays' sizes fix the
                // file layout and this order must match it.
                datainputstream.readFully(fighter.frameImages);
                datainputstream.readFully(fighter.frameOffsets);
                // The pack fields follow the same layout as in loadTable.
                short frameCount = datainputstream.readShort();
                pngData = new byte[datainputstream.readShort()];
                datainputstream.readFully(pngData);
                frameTable = new short[frameCount][4];
                for(int i = 0; i < frameCount; i++)
                {
                    for(int j = 0; j < 4; j++)
                        frameTable[i][j] = datainputstream.readShort();

                }

                pixelData = new byte[frameTable[frameCount - 1][2] + frameTable[frameCount - 1][3]];
                datainputstream.readFully(pixelData);
                datainputstream.readFully(fighter.walkFrames);
                datainputstream.readFully(fighter.standFrames);
                datainputstream.readFully(fighter.dodgeFrames);
                datainputstream.readFully(fighter.backJumpFrames);
                datainputstream.readFully(fighter.hookFrames);
                datainputstream.readFully(fighter.hurtFrames);
                datainputstream.readFully(fighter.chopFrames);
                datainputstream.readFully(fighter.punchFrames);
                datainputstream.readFully(fighter.clinchFrames);
                datainputstream.readFully(fighter.tauntFrames);
                datainputstream.readFully(fighter.knockbackFrames);
                datainputstream.readFully(fighter.getUpFrames);
                datainputstream.readFully(fighter.counterFrames);
                datainputstream.readFully(fighter.grabFrames);
                datainputstream.readFully(fighter.advanceFrames);
                datainputstream.readFully(fighter.retreatFrames);
                datainputstream.readFully(fighter.approachFrames);
                datainputstream.readFully(fighter.fallFrames);
                datainputstream.readFully(fighter.sweepFrames);
                datainputstream.readFully(fighter.dashFrames);
                datainputstream.readFully(fighter.dodgedFrames);
                datainputstream.readFully(fighter.blockedFrames);
                datainputstream.readFully(fighter.knockdownFrames);
                datainputstream.readFully(fighter.fallenFrames);
                datainputstream.readFully(fighter.heavyHitFrames);
                datainputstream.readFully(fighter.kickFrames);
                datainputstream.readFully(fighter.backFallFrames);
                datainputstream.readFully(fighter.spinFrames);
                datainputstream.readFully(fighter.spinVictimFrames);
                datainputstream.readFully(fighter.throwStartFrames);
                datainputstream.readFully(fighter.throwVictimFrames);
                datainputstream.readFully(fighter.slamFrames);
                datainputstream.readFully(fighter.slamVictimFrames);
                datainputstream.readFully(fighter.finisherFrames);
                datainputstream.close();
                // Preloading runs only after the whole file was read, and success skips the
                // remaining attempts.
                setupFrames(fighter, fileIdx);
                return;
            }
            catch(Exception e)
            {
                try
                {
                    if(datainputstream != null)
                        datainputstream.close();
                }
                catch(Exception e2) { }
                // Collects garbage before the next attempt.
                System.gc();
            }
        }

    }
    public void downloadRecord(String recordStoreName)
    {
        System.gc();
        // An existing store counts as already downloaded, so nothing is fetched.
        if(WWF.recordStoreExists(recordStoreName))
        {
            return;
        }
        int retryIdx = 0;
        DataInputStream dataInput = null;
        RecordStore rs = null;
        do
        {
            if(retryIdx >= 10)
                break;
            try
            {
                // The URL is resourcesUrl followed by the store name.
                dataInput = new DataInputStream(Connector.openInputStream(WWF.resourcesUrl + recordStoreName));
                byte data[] = new byte[1024];
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                int chunkSize = 1;
                // Reads 1 KB blocks until read returns -1 at end of stream.
                while(chunkSize > 0)
                {
                    chunkSize = dataInput.read(data, 0, data.length);
                    if(chunkSize > 0)
                        outStream.write(data, 0, chunkSize);
                }

                dataInput.close();
                data = outStream.toByteArray();
                rs = RecordStore.openRecordStore(recordStoreName, true);
                // In a newly created store this becomes record 1, the id loadFile reads.
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
                break;
            }
            catch(Exception e)
            {
                try
                {
                    if(dataInput != null)
                        dataInput.close();
                    // A store left without its record would make later calls skip the download.
                    if(rs != null)
                    {
                        rs.closeRecordStore();
                        RecordStore.deleteRecordStore(recordStoreName);
                    }
                }
                catch(Exception e2) { }
                System.gc();
            }
            // After 10 failed attempts the method returns with nothing stored.
            retryIdx++;
        } while(true);
    }

    public void setupFrames(Fighter fighter, int fileIdx)
    {
        // Slot 0 holds frame 0 and slots 1 to 4 the frames of walkFrames entries 1 to 4, mapped
        // through frameImages; slot 5 stays free for getImage.
        images[0] = getImage((byte)0);
        imageKeys[0] = 0;
        for(int j = 1; j < 5; j++)
        {
            images[j] = getImage(fighter.frameImages[fighter.walkFrames[j]]);
            imageKeys[j] = fighter.frameImages[fighter.walkFrames[j]];
        }

    }

    public void clear()
    {
        // getImage stops at the first null slot, so after this no earlier key can match.
        for(int i = 0; i < 6; i++)
        {
            images[i] = null;
            imageKeys[0] = 0;
        }

        System.gc();
    }

    public Image getImage(byte imageIdx)
    {
        // Slots fill from 0 upward, so the first null slot ends the search.
        for(byte imgIdx = 0; imgIdx < 6; imgIdx++)
        {
            if(images[imgIdx] == null)
                break;
            if(imageKeys[imgIdx] == imageIdx)
                return images[imgIdx];
        }
        return cacheImage(imageIdx);
    }

    private Image cacheImage(byte imageIdx)
    {
        // Defaults to slot 5 when all six are full, so only that slot is replaced then.
        int cacheSlot = 5;
        for(int i = 0; i < 6; i++)
        {
            if(images[i] == null)
            {
                cacheSlot = i;
                break;
            }
        }

        // The old image is dropped and the key set before building, so buildImage's collection can
        // free the old image.
        images[cacheSlot] = null;
        imageKeys[cacheSlot] = imageIdx;
        int retryIdx = 0;
        do
        {
            if(retryIdx >= 10)
                break;
            try
            {
                // After 10 failed builds the slot stays null and null is returned.
                images[cacheSlot] = buildImage(imageIdx);
                break;
            }
            catch(Exception e)
            {
                retryIdx++;
            }
        } while(true);
        return images[cacheSlot];
    }
}

/*
 * Saves and restores two RMS record stores: the player record (the hero's fields, body parts,
 * companion, scene and counters) and the settings record (a flags byte from ResourceLoader2 and
 * the sound volume). save gets bytes from serialize and passes them to writeRecord. load gets
 * bytes from readRecord and passes a stream to deserialize, so the two serializers must keep one
 * field order. Both paths use record 1 only. initialized tracks whether a player save is known to
 * exist, and clearSave resets it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/** RMS save/load for the player record (PRMS_ROL) and settings (PRMS_CFG) */
public final class RecordStorage {

    /** Whether a save is known to exist */
    public static boolean initialized = false;

    public static void clearSave() {
        try {
            String dbName = "PRMS_ROL";
            RecordStore rs = null;
            try {
                // Opening without create throws when the store does not exist; the catch below
                // reports it, and initialized is reset in either case.
                rs = RecordStore.openRecordStore(dbName, false);
                if (rs != null) {
                    rs.closeRecordStore();
                    // The store is closed first because RMS refuses to delete a store that is
                    // still open.
                    RecordStore.deleteRecordStore(dbName);
                }
            } catch (Exception e) {
                GameCanvas.showMessageText((byte) 1, ">>deleteRMS()-> \u5220\u9664\u8bb0\u5f55\u96c6");
                System.out.println(">>deleteRMS()-> \u5220\u9664\u8bb0\u5f55\u96c6\u51fa\u9519 \u6216 \u6ca1\u6709\u627e\u5230\u8bb0\u5f55dbName="
                        + dbName);
            }
            initialized = false;
        } catch (Exception e) {
        }
    }

    /** Serialize object fields to DataOutputStream for the given record name */
    private static byte[] serialize(String recordName, ByteArrayOutputStream bos, DataOutputStream dos) throws IOException {
        // Field order must match deserialize exactly. depth is written twice, and on reading
        // the second value wins.
        if (recordName.equals("PRMS_ROL")) {
            Player2 p = GameCanvas.hero;
            DataOutputStream out = dos;
            // Layout: short energy, byte pendingUpgrade, int gold, nine shorts, then the stats
            // array in the form Codec writes it.
            out.writeShort(p.energy);
            out.writeByte(p.pendingUpgrade);
            out.writeInt(p.gold);
            out.writeShort(p.category);
            out.writeShort(p.frameSet);
            out.writeShort(p.depth);
            out.writeShort(p.spare3);
            out.writeShort(p.velocityX);
            out.writeShort(p.velocityY);
            out.writeShort(p.level);
            out.writeShort(p.depth);
            out.writeShort(p.stage);
            Codec.writeBytes(out, p.stats);

            // The count must stay between 0 and 127, since deserialize reads it back as a signed
            // byte. An empty slot is written as -1 and restored as null.
            out.writeByte(p.parts.length);
            for (byte i = 0; i < p.parts.length; i++) {
                BodyPart part = p.parts[i];
                if (part == null) {
                    out.writeShort(-1);
                } else {
                    out.writeShort(part.id);
                }
            }
            // The companion is written as slot, offset, cached group; deserialize reads them back
            // in the same order.
            out.writeShort(p.companion.animId);
            out.writeShort(p.companion.level);
            out.writeShort(p.companion.cachedFrame);

            dos.writeByte(GameCanvas.sceneId);
            // The counter count goes first, so the reader knows how many shorts follow.
            dos.writeInt(Counters.values.length);
            for (int i = 0; i < Counters.values.length; i++) {
                dos.writeShort(Counters.values[i]);
            }
            if (Achievements.unlocked[0]) {
                Counters.values[6] = 1;
            }
            return bos.toByteArray();
        } else if (recordName.equals("PRMS_CFG")) {
            // The settings record is exactly two bytes, flags then volume, so it passes load's
            // more-than-one-byte check.
            dos.writeByte(ResourceLoader2.flags);
            dos.writeByte(SoundManager.volume);
            return bos.toByteArray();
        } else {
            // An unknown record name gives null data; writeRecord then throws on data.length,
            // catches it, and save returns false.
            return null;
        }
    }

    /** Deserialize object fields from DataInputStream for the given record name */
    private static boolean deserialize(String recordName, DataInputStream dis) throws IOException {
        if (recordName.equals("PRMS_ROL")) {
            Player2 p = new Player2();
            DataInputStream in = dis;
            p.energy = in.readShort();
            p.pendingUpgrade = in.readByte();
            p.gold = in.readInt();
            p.category = in.readShort();
            p.frameSet = in.readShort();
            p.depth = in.readShort();
            p.spare3 = in.readShort();
            p.velocityX = in.readShort();
            p.velocityY = in.readShort();
            p.level = in.readShort();
            p.depth = in.readShort();
            p.stage = in.readShort();
            p.stats = Codec.readBytes(in);

            byte partCount = in.readByte();
            p.parts = new BodyPart[partCount];
            for (int i = 0; i < partCount; i++) {
                short partId = in.readShort();
                p.parts[i] = partId == -1 ? null : ActorBuilder.createActor(partId);
            }

            p.companion = new PathFollower(p);
            // setFacing and setOffset each reset cachedFrame to -1, so the stored cached group
            // must be assigned after them.
            p.companion.setFacing(in.readShort());
            p.companion.setOffset(in.readShort());
            p.companion.cachedFrame = in.readShort();

            p.recalcStats();
            // The hero is replaced before the scene and counters are read, so a failure in those
            // reads leaves the new hero in place while load returns false.
            GameCanvas.hero = p;
            GameCanvas.sceneId = dis.readByte();
            int counterCount = dis.readInt();
            for (int i = 0; i < counterCount; i++) {
                // Counters.values must hold at least the stored count.
                Counters.values[i] = dis.readShort();
            }

        } else if (recordName.equals("PRMS_CFG")) {
            // Stored bits are ORed into the current flags, so loading can set bits but never
            // clears one that is already set.
            ResourceLoader2.flags = (byte) (ResourceLoader2.flags | dis.readByte());
            SoundManager.volume = dis.readByte();
        }
        return true;
    }

    /** Save data to record 1 of the named record store */
    public static boolean save(String recordName, int recordId) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // The recordId argument is ignored; data always goes to record 1. A failed write
            // returns false and leaves initialized as it was.
            if (!writeRecord(recordName, 1,
                    serialize(recordName,
                            bos,
                            dos))) {
                return false;
            }
            bos.close();
            // initialized becomes true only after writeRecord reported success.
            initialized = true;
            return true;
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
            return false;
        }
    }

    /** Load data from record 1 of the named record store */
    public static boolean load(String recordName, int recordId) {
        boolean isFirstTime;
        try {
            byte[] buffer = readRecord(recordName, 1);
            // writeRecord fills missing slots with one-byte records, so a buffer of one byte or
            // less counts as no save and gives false.
            if (buffer == null || buffer.length <= 1) {
                isFirstTime = false;
            } else {
                // The result is true once a record of two or more bytes is decoded without an
                // exception; an exception in deserialize reaches the catch and gives false.
                isFirstTime = true;
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
                deserialize(recordName, dis);
                dis.close();
            }

            return isFirstTime;
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
            return false;
        }
    }

    /** Write byte buffer to RecordStore, auto-creating slots as needed */
    private static boolean writeRecord(String recordName, int slotIndex, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs == null) {
                return false;
            }

            // RMS record ids start at 1, so a new store first gets a one-byte {0} placeholder, and
            // setRecord then overwrites it.
            while (rs.getNumRecords() < slotIndex) {
                rs.addRecord(new byte[]{0}, 0, 1);
            }

            rs.setRecord(slotIndex, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
            // The store is closed on failure too, and errors while closing are ignored.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /** Read byte buffer from RecordStore slot */
    private static byte[] readRecord(String recordName, int slotIndex) {
        try {
            // Opening with create makes an empty store when none exists; it has zero records, so
            // it is closed and null is returned.
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs == null || rs.getNumRecords() < slotIndex) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                return null;
            }

            byte[] data = rs.getRecord(slotIndex);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
            return null;
        }
    }

    /** Load the player record */
    public static final void loadAll() {
        // initialized follows whether a real player record was decoded, so it is false for a new
        // store or one holding only a placeholder.
        boolean z = load("PRMS_ROL", 1);
        initialized = z;
    }
}

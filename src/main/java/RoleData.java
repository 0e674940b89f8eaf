/*
 * Supplies role and map data tables, some read from resources under /role/ and /map/ through
 * GameCanvas and others written as literals. Each reader picks a start offset from a literal table
 * by role index, or by map and sprite or meta index. It passes that offset with a path and a depth
 * argument to GameCanvas.readShorts or readBytes and returns the first top-level element. Only
 * roles 3 and 13 get the extra literal tables, and other roles receive null from those methods. No
 * state is kept between calls.
 */
import app.config.GameConstants;

public class RoleData implements GameConstants {
    /**
     * The offset table has 15 entries, so roleIndex must be 0 to 14 or the lookup throws
     * ArrayIndexOutOfBoundsException, as in the next three readers. This result is indexed twice
     * to give a 2-D slice, while those readers index once.
     */
    static short[][] getRoleMotion(int roleIndex) {
        int[] offsets = {4, 810, 1556, 1930, 2208, 2546, 3016, 3426, 3896, 4210, 4476, 5006, 5428, 5850, 6392};
        short[][][][] motionTable = GameCanvas.readShorts("/role/mo", 2, offsets[roleIndex]);
        return motionTable[0][0];
    }

    static short[][][] getRoleFrames(int roleIndex) {
        int[] offsets = {2, 4752, 6686, 7478, 8190, 9310, 10928, 12436, 14188, 15092, 15936, 17606, 19966, 21334, 22990};
        short[][][][] frameTable = GameCanvas.readShorts("/role/fr", 3, offsets[roleIndex]);
        return frameTable[0];
    }

    static byte[][][] getRoleActions(int roleIndex) {
        int[] offsets = {2, 330, 640, 742, 844, 972, 1148, 1300, 1472, 1580, 1688, 1846, 2082, 2242, 2410};
        byte[][][][] bytesTable = GameCanvas.readBytes("/role/act", 3, offsets[roleIndex]);
        return bytesTable[0];
    }

    static byte[][][] getRoleAttackSequence(int roleIndex) {
        int[] offsets = {2, 90, 178, 198, 218, 254, 292, 330, 384, 404, 424, 462, 548, 604, 660};
        byte[][][][] attackTable = GameCanvas.readBytes("/role/ats", 3, offsets[roleIndex]);
        // Prints the outer dimensions of the table read for this role to standard output on every
        // call.
        System.out.println("getRoleAttackSequence attacksequence[" + attackTable.length + "][" + attackTable[0].length + "]" + " roleindex = " + roleIndex);
        return attackTable[0];
    }

    static byte[][][] getRoleSpecialBytes(int roleIndex) {
        // Every role gets this one nine-byte record except role 13, whose record differs only in
        // the fifth and sixth values (67 and 0 instead of 20 and 18).
        byte[][][] special = {{{3, 0, 0, 1, 20, 18, 0, 10, 1}}};
        if (roleIndex == 13) {
            special = new byte[][][]{{{3, 0, 0, 1, 67, 0, 0, 10, 1}}};
        }
        return special;
    }

    /**
     * Only roles 3 and 13 have a record, and any other index, even an out-of-range one, yields
     * null instead of throwing, as in the three methods below.
     */
    static short[][] getRoleShortData(int roleIndex) {
        if (roleIndex == 3) {
            return new short[][]{{1, 0, 27, 29, 6}};
        }
        if (roleIndex == 13) {
            return new short[][]{{2, 0, 0, 94, 65}};
        }
        return null;
    }

    static short[][][] getRoleShortFrames(int roleIndex) {
        if (roleIndex == 3) {
            return new short[][][]{{{-16, -6, 24, 0}, {0, 0, 0, 0}, {0, 0, -14, -6}}};
        }
        if (roleIndex == 13) {
            return new short[][][]{{{-25, -64, 28, 0}, {0, 0, 0, 0}, {0, 0, -25, -65}}};
        }
        return null;
    }

    static byte[][][] getRoleByteFrames(int roleIndex) {
        if (roleIndex == 3 || roleIndex == 13) {
            return new byte[][][]{{{0, 0, 0, 1}}};
        }
        return null;
    }

    static byte[][][] getRoleByteTable(int roleIndex) {
        if (roleIndex == 3 || roleIndex == 13) {
            return new byte[][][]{{{-1, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 10}}};
        }
        return null;
    }

    /**
     * Returns null for every role index, and the argument is never read.
     */
    static byte[][][] getEmptyRoleFrames(int roleIndex) {
        return null;
    }

    /**
     * This literal has only 7 rows, so only role indices 0 to 6 work, and 7 to 14 throw
     * ArrayIndexOutOfBoundsException. Rows differ in length and mix one-byte and empty arrays;
     * roleIndex 1 returns six entries with entries 2 and 4 empty.
     */
    static byte[][] getRoleIndexBytes(int roleIndex) {
        byte[][][] table = {
                {{0}, {0}, {0}, {0}},
                {{0}, {0}, new byte[0], {0}, new byte[0], {0}},
                {{0}, {0}, {0}, {0}},
                {new byte[0], {0}, new byte[0], {0}, {0}, {0}, {0}},
                {{0}, new byte[0], {0}, {0}, {0}},
                {new byte[0], {0}, {0}, {0}, {0}, {0}},
                {{0}, {0}, new byte[0], {0}, new byte[0], {0, 0}},
        };
        return table[roleIndex];
    }

    /**
     * Also 7 rows, and each row has as many entries as the matching row of getRoleIndexBytes. Each
     * non-empty entry holds five-byte records starting with 4, and row 6's last entry holds two.
     */
    static byte[][][] getRoleSequenceTable(int roleIndex) {
        byte[][][][] sequenceTable = {
                {new byte[0][], {{4, 9, 25, 0, 0}}, {{4, 9, 25, 0, 3}}, {{4, 9, 25, 0, 1}}},
                {{{4, 7, 1, 0, 3}}, {{4, 7, 21, 0, 0}}, new byte[0][], {{4, 6, 28, 0, 1}}, new byte[0][], {{4, 6, 2, 0, 3}}},
                {{{4, 14, 19, 0, 0}}, {{4, 4, 26, 0, 3}}, {{4, 14, 27, 0, 1}}, {{4, 9, 4, 0, 3}}},
                {new byte[0][], {{4, 16, 20, 0, 0}}, new byte[0][], {{4, 14, 27, 0, 1}}, {{4, 14, 1, 0, 3}}, {{4, 6, 2, 0, 1}}, {{4, 18, 5, 0, 2}}},
                {{{4, 16, 2, 0, 1}}, new byte[0][], {{4, 15, 5, 0, 1}}, {{4, 4, 4, 0, 3}}, {{4, 3, 15, 0, 0}}},
                {new byte[0][], {{4, 4, 7, 0, 1}}, {{4, 4, 12, 0, 1}}, {{4, 4, 11, 0, 3}}, {{4, 5, 10, 0, 3}}, {{4, 5, 11, 0, 2}}},
                {{{4, 8, 27, 0, 0}}, {{4, 14, 2, 0, 3}}, new byte[0][], {{4, 14, 3, 0, 1}}, new byte[0][], {{4, 23, 7, 0, 2}, {4, 23, 22, 0, 3}}},
        };
        return sequenceTable[roleIndex];
    }

    /**
     * Rows are per map, so mapIndex must be 0 to 6, and their lengths (5, 7, 5, 8, 6, 7, 7) bound
     * spriteIndex. For example, map 3 sprite 5 reads "/map/s3.s" at offset 1174.
     */
    static byte[][][] loadMapSprite(int mapIndex, int spriteIndex) {
        short[][] offsets = {
                {2, 312, 818, 1244, 1622},
                {2, 260, 594, 912, 1226, 1520, 1830},
                {2, 444, 862, 1168, 1694},
                {2, 362, 522, 634, 754, 1174, 1602, 2118},
                {2, 300, 614, 760, 1094, 1224},
                {2, 292, 658, 1004, 1334, 1756, 2146},
                {2, 128, 358, 718, 1098, 1482, 1882},
        };
        byte[][][][] spriteTable = GameCanvas.readBytes("/map/s" + mapIndex + ".s", 3, offsets[mapIndex][spriteIndex]);
        return spriteTable[0];
    }

    /**
     * Same scheme as loadMapSprite with the ".m" file, its own offsets and the same row lengths;
     * map 5 meta 1 reads "/map/s5.m" at offset 2533.
     */
    static byte[][][] loadMapMeta(int mapIndex, int metaIndex) {
        short[][] offsets = {
                {2, 1270, 3198, 5126, 7054},
                {2, 1270, 3198, 5126, 7054, 8982, 10910},
                {2, 2830, 4758, 6686, 8614},
                {2, 1930, 3558, 5486, 7114, 9042, 10970, 12898},
                {2, 1930, 3858, 5366, 6874, 8382},
                {2, 2533, 4521, 6509, 8497, 10485, 12473},
                {2, 1930, 3858, 6508, 9078, 11648, 15498},
        };
        byte[][][][] metaTable = GameCanvas.readBytes("/map/s" + mapIndex + ".m", 3, offsets[mapIndex][metaIndex]);
        return metaTable[0];
    }
}

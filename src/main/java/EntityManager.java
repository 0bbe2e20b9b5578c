/**
 * Keeps a fixed table of entity slots alongside BattleWorld's unit arrays, plus a per-type stat
 * table that seeds each new unit. initTypeStats must run first: it fills typeStats from
 * AnimationControl frame data and allocates the slot table. spawn takes the lowest slot that is
 * free in both tables, builds a 41-column state row, and registers it with BattleWorld at
 * coordinates multiplied by 100; for some types it also spawns and cross-links a partner. remove
 * tears down partners, tethers, Linkage pairs, the sprite and the BattleWorld unit before freeing
 * the slot. Both rebuild activeIndices, which tick's position copy walks after BattleWorld's step,
 * dividing positions by 100.
 */
public final class EntityManager {
    /**
     * Indexed by type number 0–49, then by stat column 0–21; rows that initTypeStats never touches
     * stay all zero. spawn passes a row to BattleWorld.addUnit and also rewrites column 10 of it
     * on each animated spawn.
     */
    private static short[][] typeStats; //stats per entity type
    /**
     * The slot index is the entity id taken by the accessor methods and used to index
     * BattleWorld's arrays; a null entry is a free slot. spawn fills a slot with a 41-column row
     * and remove sets it back to null.
     */
    public static short[][] entities; //entities buffer
    /**
     * Raised in spawn before any partner is spawned and lowered in remove; the activeIndices
     * rebuild and updatePositions both stop after this many entries.
     */
    static int entityCount; //number spawned entities
    /**
     * Holds occupied slot numbers in ascending order in its first entityCount entries; entries
     * past that can be stale from earlier rebuilds and must not be read.
     */
    public static short[] activeIndices; //indexes of spawned entities
    /**
     * Must run before any spawn, and AnimationControl must already answer frame queries for these
     * types, since most rows copy its widths, heights and offsets. Calling it again allocates new
     * arrays and zeroes the count without calling remove, so sprites and BattleWorld units from
     * earlier spawns are not released here. Per the row comments, column 4 is HP, 2 speed, 3
     * physics, 11 the AI code, 12 initCommand, 18 duration and 20 sort layer; columns 0 and 1 are
     * width and height, and 6 is the type's own number.
     */
    public static void initTypeStats() {
        // 50 rows cover type numbers 0–49; spawn indexes this table with its type argument, so a
        // larger type throws ArrayIndexOutOfBoundsException.
        typeStats = new short[50][22];
        // 55 slots, but BattleWorld keeps the last one, so spawn returns -1 once 54 are taken.
        entities = new short[55][];
        entityCount = 0;
        activeIndices = new short[55];
        //Type 0
        typeStats[0][4] = 200; // HP
        typeStats[0][2] = 75; // Speed
        typeStats[0][3] = 0; // Physic
        // Width and height come from AnimationControl for the same type number, and column 9 is
        // half that width by integer division, e.g. a 33-pixel frame stores 16.
        typeStats[0][0] = AnimationControl.getFrameWidth(0);
        typeStats[0][1] = AnimationControl.getFrameHeight(0);
        typeStats[0][9] = (short)(AnimationControl.getFrameWidth(0)/2);
        // Column 6 holds the type number; for type 0 that equals the array default, so this write
        // changes nothing.
        typeStats[0][6] = 0;
        typeStats[0][11] = 1; // AICODE
        typeStats[0][14] = AnimationControl.getFrameSpan(0);//sprite imageID
        typeStats[0][15] = AnimationControl.getFrameOffsetX(0);
        typeStats[0][16] = AnimationControl.getFrameOffsetY(0);
        typeStats[0][17] = 1;
        // Column 13 is set only for types 0, 42, 46, 45 and 1; column 17 is set for those and also
        // for types 26 and 25.
        typeStats[0][13] = 1;
        
        //Type 42
        typeStats[42][4] = 200; // HP
        typeStats[42][2] = 80; // Speed
        typeStats[42][3] = 0; // Physic
        typeStats[42][0] = AnimationControl.getFrameWidth(42);
        typeStats[42][1] = AnimationControl.getFrameHeight(42);
        typeStats[42][9] = (short)(AnimationControl.getFrameWidth(42)/2);
        typeStats[42][6] = (short)42;
        typeStats[42][11] = 1;//AICODE
        typeStats[42][14] = AnimationControl.getFrameSpan(42);
        typeStats[42][15] = AnimationControl.getFrameOffsetX(42);
        typeStats[42][16] = AnimationControl.getFrameOffsetY(42);
        typeStats[42][17] = 1;
        typeStats[42][13] = 1;
        
        //Type 46
        typeStats[46][4] = 500; // HP
        typeStats[46][2] = 70; // Speed
        typeStats[46][3] = 0; // Physic
        typeStats[46][0] = AnimationControl.getFrameWidth(46);
        typeStats[46][1] = AnimationControl.getFrameHeight(46);
        typeStats[46][9] = (short)(AnimationControl.getFrameWidth(46)/2);
        typeStats[46][6] = (short)46;
        typeStats[46][11] = 1;//AICODE
        typeStats[46][14] = AnimationControl.getFrameSpan(46);
        typeStats[46][15] = AnimationControl.getFrameOffsetX(46);
        typeStats[46][16] = AnimationControl.getFrameOffsetY(46);
        typeStats[46][17] = 1;
        typeStats[46][13] = 1;
        
        //Type 45
        typeStats[45][4] = 100; // HP
        typeStats[45][2] = 80;
        typeStats[45][3] = 0;
        typeStats[45][0] = AnimationControl.getFrameWidth(45);
        typeStats[45][1] = AnimationControl.getFrameHeight(45);
        typeStats[45][9] = (short)(AnimationControl.getFrameWidth(45)/2);
        typeStats[45][6] = (short)45;
        typeStats[45][11] = 1; //AICODE
        typeStats[45][14] = AnimationControl.getFrameSpan(45);
        typeStats[45][15] = AnimationControl.getFrameOffsetX(45);
        typeStats[45][16] = AnimationControl.getFrameOffsetY(45);
        typeStats[45][17] = 1;
        typeStats[45][13] = 1;
        
        //Type 1
        typeStats[1][4] = 100; // HP
        typeStats[1][2] = 80;
        typeStats[1][3] = 0;
        typeStats[1][0] = AnimationControl.getFrameWidth(1);
        typeStats[1][1] = AnimationControl.getFrameHeight(1);
        typeStats[1][9] = (short)(AnimationControl.getFrameWidth(1)/2);
        typeStats[1][6] = (short)1;
        typeStats[1][11] = 1; //AICODE
        typeStats[1][14] = AnimationControl.getFrameSpan(1);
        typeStats[1][15] = AnimationControl.getFrameOffsetX(1);
        typeStats[1][16] = AnimationControl.getFrameOffsetY(1);
        typeStats[1][17] = 1;
        typeStats[1][13] = 1;
        
        //Type 26
        typeStats[26][4] = 400; //HP
        typeStats[26][2] = 70;
        typeStats[26][3] = 0;
        typeStats[26][5] = 1;
        // Unlike the rows above, column 9 here is half of AnimationControl.getFrameOffsetY rather
        // than half the frame width.
        typeStats[26][9] = (short)(AnimationControl.getFrameOffsetY(26)/2);
        typeStats[26][0] = AnimationControl.getFrameWidth(26);
        typeStats[26][1] = AnimationControl.getFrameHeight(26);
        typeStats[26][6] = (short)26;
        typeStats[26][8] = 1;
        typeStats[26][11] = 1; //entities AICODE
        typeStats[26][12] = 1; //entity initiate its own command
        typeStats[26][14] = AnimationControl.getFrameSpan(26); //imageID
        typeStats[26][15] = AnimationControl.getFrameOffsetX(26);
        typeStats[26][16] = AnimationControl.getFrameOffsetY(26);
        typeStats[26][17] = 1;
        typeStats[26][20] = 2; //entities's sort layer (depth)
        
        //Type 2
        typeStats[2][3] = 1; //physics
        // Every row with physics 1 leaves HP and speed (columns 4 and 2) at zero; only rows with
        // physics 0 set them.
        typeStats[2][0] = AnimationControl.getFrameWidth(2);
        typeStats[2][1] = AnimationControl.getFrameHeight(2);
        typeStats[2][6] = (short)2;
        typeStats[2][11] = 2; //AICODE
        typeStats[2][20] = 2;//sort layer (depth)
        typeStats[2][14] = AnimationControl.getFrameSpan(2); //imageID
        typeStats[2][15] = AnimationControl.getFrameOffsetX(2);
        typeStats[2][16] = AnimationControl.getFrameOffsetY(2);
        // Column 19 is set to 1 only for types 2, 36 and 34.
        typeStats[2][19] = 1;
        
        // Types 40 and 43 set no column 20, so their sort layer stays 0, while type 2 gets 2.
        typeStats[40][3] = 1; //physics
        typeStats[40][0] = AnimationControl.getFrameWidth(40);
        typeStats[40][1] = AnimationControl.getFrameHeight(40);
        typeStats[40][6] = (short)40;
        typeStats[40][11] = 2; //AICODE
        typeStats[40][14] = AnimationControl.getFrameSpan(40); //imageID
        typeStats[40][15] = AnimationControl.getFrameOffsetX(40);
        typeStats[40][16] = AnimationControl.getFrameOffsetY(40);

        typeStats[43][3] = 1; //physics
        typeStats[43][0] = AnimationControl.getFrameWidth(43);
        typeStats[43][1] = AnimationControl.getFrameHeight(43);
        typeStats[43][6] = (short)43;
        typeStats[43][11] = 2; //AICODE
        typeStats[43][14] = AnimationControl.getFrameSpan(43); //imageID
        typeStats[43][15] = AnimationControl.getFrameOffsetX(43);
        typeStats[43][16] = AnimationControl.getFrameOffsetY(43);
        
        typeStats[36][3] = 1; //physics
        typeStats[36][0] = AnimationControl.getFrameWidth(36);
        typeStats[36][1] = AnimationControl.getFrameHeight(36);
        typeStats[36][6] = 36;
        typeStats[36][11] = 2; //AICODE
        typeStats[36][14] = AnimationControl.getFrameSpan(36);//sprite imageID
        typeStats[36][15] = AnimationControl.getFrameOffsetX(36);//sprite spriteId
        typeStats[36][16] = AnimationControl.getFrameOffsetY(36);
        typeStats[36][19] = 1;
        typeStats[36][20] = (short)2; //entity layer=2
        
        //Type 8
        typeStats[8][3] = 1; //physics
        typeStats[8][0] = AnimationControl.getFrameWidth(8);
        typeStats[8][1] = AnimationControl.getFrameHeight(8);
        typeStats[8][5] = 1;
        typeStats[8][6] = (short)8;
        typeStats[8][11] = 2; //AICODE
        typeStats[8][14] = AnimationControl.getFrameSpan(8);//sprite imageID
        typeStats[8][15] = AnimationControl.getFrameOffsetX(8);//sprite spriteId
        typeStats[8][16] = AnimationControl.getFrameOffsetY(8);
        
        typeStats[34][3] = 1; //physics
        typeStats[34][0] = AnimationControl.getFrameWidth(34);
        typeStats[34][1] = AnimationControl.getFrameHeight(34);
        // Column 7 is set only for types 34 and 41, both to 8, and these two are the only rows
        // with AI code 4.
        typeStats[34][7] = 8;
        typeStats[34][6] = (short)34;
        typeStats[34][11] = 4; //AICODE
        typeStats[34][14] = AnimationControl.getFrameSpan(34);//sprite imageID
        typeStats[34][15] = AnimationControl.getFrameOffsetX(34);//sprite spriteId
        typeStats[34][16] = AnimationControl.getFrameOffsetY(34);
        typeStats[34][19] = 1;
        typeStats[34][20] = (short)2; //entity layer=2
        
        typeStats[41][3] = 1; //physics
        typeStats[41][0] = AnimationControl.getFrameWidth(41);
        typeStats[41][1] = AnimationControl.getFrameHeight(41);
        typeStats[41][7] = 8;
        typeStats[41][6] = (short)41;
        typeStats[41][11] = 4; //AICODE
        typeStats[41][14] = AnimationControl.getFrameSpan(41);//sprite imageID
        typeStats[41][15] = AnimationControl.getFrameOffsetX(41);//sprite spriteId
        typeStats[41][16] = AnimationControl.getFrameOffsetY(41);
        
        //Type 16
        typeStats[16][3] = 1; //physics
        typeStats[16][0] = AnimationControl.getFrameWidth(16);
        typeStats[16][1] = AnimationControl.getFrameHeight(16);
        typeStats[16][5] = 1;
        typeStats[16][6] = (short)16;
        // Column 8 ranges from 1 to 5 across the rows that set it; rows that skip it keep 0.
        typeStats[16][8] = 4;
        typeStats[16][11] = 2; //AICODE
        typeStats[16][14] = AnimationControl.getFrameSpan(16);//sprite imageID
        typeStats[16][15] = AnimationControl.getFrameOffsetX(16);//sprite spriteId
        typeStats[16][16] = AnimationControl.getFrameOffsetY(16);
        typeStats[16][20] = (short)1; // entity layer=1

        
        //Type 24
        typeStats[24][3] = 1; //physics
        typeStats[24][0] = AnimationControl.getFrameWidth(24);
        typeStats[24][1] = AnimationControl.getFrameHeight(24);
        typeStats[24][5] = 1;
        typeStats[24][6] = (short)24;
        typeStats[24][8] = 2;
        typeStats[24][11] = 2; //AICODE

        typeStats[24][14] = AnimationControl.getFrameSpan(24); //imageID
        typeStats[24][15] = AnimationControl.getFrameOffsetX(24);
        typeStats[24][16] = AnimationControl.getFrameOffsetY(24);
        typeStats[24][20] = (short)1; // entity layer=1


        //Type 22
        typeStats[22][3] = 1;
        typeStats[22][0] = AnimationControl.getFrameWidth(22);
        typeStats[22][1] = AnimationControl.getFrameHeight(22);
        typeStats[22][6] = (short)22;
        typeStats[22][5] = 1;
        typeStats[22][8] = 2;
        typeStats[22][11] = 2; //AICODE
        typeStats[22][14] = AnimationControl.getFrameSpan(22);
        typeStats[22][15] = AnimationControl.getFrameOffsetX(22);
        typeStats[22][16] = AnimationControl.getFrameOffsetY(22);

        //Type 20
        typeStats[20][3] = 1;//physics
        typeStats[20][0] = AnimationControl.getFrameWidth(20);
        typeStats[20][1] = AnimationControl.getFrameHeight(20);
        typeStats[20][5] = 1;
        typeStats[20][6] = (short)20;
        typeStats[20][11] = 2; //AICODE
        typeStats[20][12] = 1; //entity initiate own command
        typeStats[20][14] = AnimationControl.getFrameSpan(20); //imageID
        typeStats[20][15] = AnimationControl.getFrameOffsetX(20);
        typeStats[20][16] = AnimationControl.getFrameOffsetY(20);
        typeStats[20][20] = (short)1; // entity layer=1

        //Type 10
        typeStats[10][3] = 1; //physics
        typeStats[10][0] = AnimationControl.getFrameWidth(10);
        typeStats[10][1] = AnimationControl.getFrameHeight(10);
        typeStats[10][5] = 1;
        typeStats[10][8] = 3;
        typeStats[10][6] = (short)10;
        typeStats[10][11] = 2; //AICODE
        typeStats[10][14] = AnimationControl.getFrameSpan(10); //imageID
        typeStats[10][15] = AnimationControl.getFrameOffsetX(10);
        typeStats[10][16] = AnimationControl.getFrameOffsetY(10);
        typeStats[10][20] = (short)1; // entity layer=1

        //Type 11
        typeStats[11][3] = 1; //physics
        typeStats[11][0] = AnimationControl.getFrameWidth(11);
        typeStats[11][1] = AnimationControl.getFrameHeight(11);
        typeStats[11][5] = 1;
        typeStats[11][8] = 4;
        typeStats[11][6] = (short)11;
        typeStats[11][11] = 2; //AICODE
        typeStats[11][14] = AnimationControl.getFrameSpan(11); //imageID
        typeStats[11][15] = AnimationControl.getFrameOffsetX(11);
        typeStats[11][16] = AnimationControl.getFrameOffsetY(11);
        typeStats[11][20] = (short)1; // entity layer=1

        //Type 23
        typeStats[23][3] = 1;
        typeStats[23][0] = AnimationControl.getFrameWidth(23);
        typeStats[23][1] = AnimationControl.getFrameHeight(23);
        typeStats[23][5] = 1;
        typeStats[23][6] = (short)23;
        typeStats[23][11] = 2; //AICODE
        typeStats[23][14] = AnimationControl.getFrameSpan(23); //imageID
        typeStats[23][15] = AnimationControl.getFrameOffsetX(23);
        typeStats[23][16] = AnimationControl.getFrameOffsetY(23);

        //Type 4
        typeStats[4][3] = 1;
        typeStats[4][0] = AnimationControl.getFrameWidth(4);
        typeStats[4][1] = AnimationControl.getFrameHeight(4);
        typeStats[4][6] = (short)4;
        typeStats[4][5] = 1;
        typeStats[4][8] = 4;
        typeStats[4][11] = 2; //AICODE
        typeStats[4][14] = AnimationControl.getFrameSpan(4); //imageID
        typeStats[4][15] = AnimationControl.getFrameOffsetX(4);
        typeStats[4][16] = AnimationControl.getFrameOffsetY(4);
        typeStats[4][20] = (short)1; // entity layer=1

        //Type 12
        typeStats[12][3] = 1;
        typeStats[12][0] = AnimationControl.getFrameWidth(12);
        typeStats[12][1] = AnimationControl.getFrameHeight(12);
        typeStats[12][6] = (short)12;
        typeStats[12][5] = 1;
        typeStats[12][8] = 4;
        typeStats[12][11] = 2; //AICODE
        typeStats[12][14] = AnimationControl.getFrameSpan(12); //imageID
        typeStats[12][15] = AnimationControl.getFrameOffsetX(12);
        typeStats[12][16] = AnimationControl.getFrameOffsetY(12);
        typeStats[12][20] = (short)1; // entity layer=1

        //Type 13
        typeStats[13][3] = 1;
        typeStats[13][0] = AnimationControl.getFrameWidth(13);
        typeStats[13][1] = AnimationControl.getFrameHeight(13);
        typeStats[13][6] = (short)13;
        typeStats[13][5] = 1;
        typeStats[13][8] = 5;
        typeStats[13][11] = 2; //AICODE
        // Column 18 is set only for types 13 and 28 (20 each) and types 3 and 37 (3*20 = 60 each).
        typeStats[13][18] = 20; //duration
        typeStats[13][14] = AnimationControl.getFrameSpan(13); //imageID
        typeStats[13][15] = AnimationControl.getFrameOffsetX(13);
        typeStats[13][16] = AnimationControl.getFrameOffsetY(13);
        typeStats[13][20] = (short)1; // entity layer=1

        //Type 14
        typeStats[14][3] = 1;
        typeStats[14][0] = AnimationControl.getFrameWidth(14);
        typeStats[14][1] = AnimationControl.getFrameHeight(14);
        typeStats[14][6] = (short)14;
        typeStats[14][5] = 1;
        typeStats[14][11] = 2; //AICODE
        typeStats[14][12] = 1; //entity initiate an own command
        typeStats[14][14] = AnimationControl.getFrameSpan(14); //imageID
        typeStats[14][15] = AnimationControl.getFrameOffsetX(14);
        typeStats[14][16] = AnimationControl.getFrameOffsetY(14);
        typeStats[14][20] = (short)1; // entity layer=1

        //Type 19
        typeStats[19][3] = 1;
        typeStats[19][0] = AnimationControl.getFrameWidth(19);
        typeStats[19][1] = AnimationControl.getFrameHeight(19);
        typeStats[19][6] = (short)19;
        typeStats[19][11] = 2; //AICODE
        typeStats[19][5] = 1;
        typeStats[19][8] = 5;
        typeStats[19][14] = AnimationControl.getFrameSpan(19); //imageID
        typeStats[19][15] = AnimationControl.getFrameOffsetX(19);
        typeStats[19][16] = AnimationControl.getFrameOffsetY(19);

        //Type 9
        typeStats[9][4] = -310; // HP
        typeStats[9][2] = 70;
        typeStats[9][3] = 0;
        typeStats[9][0] = AnimationControl.getFrameWidth(9);
        typeStats[9][1] = AnimationControl.getFrameHeight(9);
        // The radius is half the hit-box width (column 15); most types take half the frame width.
        typeStats[9][9] = (short)(AnimationControl.getFrameOffsetX(9)/2);
        typeStats[9][6] = (short)9;
        typeStats[9][5] = 1;
        typeStats[9][11] = 1; //AICODE
        typeStats[9][14] = AnimationControl.getFrameSpan(9);//sprite imageID
        typeStats[9][15] = AnimationControl.getFrameOffsetX(9);//sprite spriteId
        typeStats[9][16] = AnimationControl.getFrameOffsetY(9);
        typeStats[9][20] = (short)2;

        //Type 6
        typeStats[6][3] = 0;
        typeStats[6][0] = AnimationControl.getFrameWidth(6);
        // The stored height is 13 less than the frame height, e.g. a 48-pixel frame gives 35,
        // while the width is the full frame width.
        typeStats[6][1] = (short)(AnimationControl.getFrameHeight(6)-13);
        typeStats[6][6] = (short)6;
        typeStats[6][11] = 2; //AICODE
        typeStats[6][4] = 150; // HP
        typeStats[6][2] = 70; // Speed
        typeStats[6][5] = 1;
        
        typeStats[6][14] = AnimationControl.getFrameSpan(6); //imageID
        typeStats[6][15] = AnimationControl.getFrameOffsetX(6);
        typeStats[6][16] = AnimationControl.getFrameOffsetY(6);

        //Type 7
        typeStats[7][3] = 1;
        typeStats[7][0] = AnimationControl.getFrameWidth(7);
        typeStats[7][1] = AnimationControl.getFrameHeight(7);
        typeStats[7][6] = (short)7;
        typeStats[7][11] = 2; //AICODE
        typeStats[7][5] = 1;
        typeStats[7][12] = 1; //entity initiate an own command
        typeStats[7][14] = AnimationControl.getFrameSpan(7); //imageID
        typeStats[7][15] = AnimationControl.getFrameOffsetX(7);
        typeStats[7][16] = AnimationControl.getFrameOffsetY(7);
        
        //Type 29
        typeStats[29][3] = 1;
        typeStats[29][0] = AnimationControl.getFrameWidth(29);
        typeStats[29][1] = AnimationControl.getFrameHeight(29);
        typeStats[29][5] = 1;
        typeStats[29][6] = (short)29;
        typeStats[29][8] = 1;
        typeStats[29][11] = 2; //AICODE
        typeStats[29][14] = AnimationControl.getFrameSpan(29); //imageID
        typeStats[29][15] = AnimationControl.getFrameOffsetX(29);
        typeStats[29][16] = AnimationControl.getFrameOffsetY(29);
        typeStats[29][20] = (short)1; // entity layer=1

        //Type 21
        typeStats[21][3] = 1;
        typeStats[21][0] = AnimationControl.getFrameWidth(21);
        typeStats[21][1] = AnimationControl.getFrameHeight(21);
        typeStats[21][5] = 1;
        typeStats[21][6] = (short)21;
        typeStats[21][8] = 3;
        typeStats[21][11] = 2; //AICODE
        typeStats[21][14] = AnimationControl.getFrameSpan(21); //imageID
        typeStats[21][15] = AnimationControl.getFrameOffsetX(21);
        typeStats[21][16] = AnimationControl.getFrameOffsetY(21);
        typeStats[21][20] = (short)1; // entity layer=1
        
        //Type 27
        typeStats[27][4] = 400; // HP
        typeStats[27][2] = 70; // Speed
        typeStats[27][3] = 0; // Physic
        typeStats[27][5] = 1;
        
        typeStats[27][0] = AnimationControl.getFrameWidth(27);
        typeStats[27][1] = AnimationControl.getFrameHeight(27);
        typeStats[27][6] = (short)27;
        typeStats[27][8] = 1;
        typeStats[27][11] = 2; //AICODE
        typeStats[27][12] = 1; //entity initiate an own command
        typeStats[27][14] = AnimationControl.getFrameSpan(27); //imageID
        typeStats[27][15] = AnimationControl.getFrameOffsetX(27);
        typeStats[27][16] = AnimationControl.getFrameOffsetY(27);
        typeStats[27][20] = (short)2; // entity layer=2
        
        //Type 30
        typeStats[30][3] = 1;
        typeStats[30][0] = AnimationControl.getFrameWidth(30);
        typeStats[30][1] = AnimationControl.getFrameHeight(30);
        typeStats[30][5] = 1;
        typeStats[30][6] = (short)30;
        typeStats[30][8] = 2;
        typeStats[30][11] = 2; //AICODE
        typeStats[30][14] = AnimationControl.getFrameSpan(30); //imageID
        typeStats[30][15] = AnimationControl.getFrameOffsetX(30);
        typeStats[30][16] = AnimationControl.getFrameOffsetY(30);
        typeStats[30][20] = (short)1; // entity layer=1

        //Type 31
        typeStats[31][3] = 1;
        typeStats[31][0] = AnimationControl.getFrameWidth(31);
        typeStats[31][1] = AnimationControl.getFrameHeight(31);
        typeStats[31][5] = 1;
        typeStats[31][6] = (short)31;
        typeStats[31][8] = 4;
        typeStats[31][11] = 2; //AICODE
        typeStats[31][14] = AnimationControl.getFrameSpan(31); //imageID
        typeStats[31][15] = AnimationControl.getFrameOffsetX(31);
        typeStats[31][16] = AnimationControl.getFrameOffsetY(31);
        typeStats[31][20] = (short)1; // entity layer=1

        //Type 25
        typeStats[25][3] = 0;
        typeStats[25][0] = AnimationControl.getFrameWidth(25);
        typeStats[25][1] = AnimationControl.getFrameHeight(25);
        typeStats[25][5] = 1;
        typeStats[25][6] = (short)25;
        typeStats[25][11] = 2; //AICODE
        typeStats[25][4] = 400; // HP
        typeStats[25][2] = 70; // Speed
        typeStats[25][8] = 1;
        typeStats[25][12] = 1; //entity initiate own command 
        typeStats[25][14] = AnimationControl.getFrameSpan(25); //imageID
        typeStats[25][15] = AnimationControl.getFrameOffsetX(25);
        typeStats[25][16] = AnimationControl.getFrameOffsetY(25);
        typeStats[25][17] = 1;
        typeStats[25][20] = (short)1;//entity layer=1
        
        //Type 5
        typeStats[5][3] = 1;
        typeStats[5][0] = AnimationControl.getFrameWidth(5);
        typeStats[5][1] = AnimationControl.getFrameHeight(5);
        typeStats[5][6] = (short)5;
        typeStats[5][11] = 2; //AICODE
        typeStats[5][5] = 1;
        typeStats[5][14] = AnimationControl.getFrameSpan(5); //imageID
        typeStats[5][15] = AnimationControl.getFrameOffsetX(5);
        typeStats[5][16] = AnimationControl.getFrameOffsetY(5);

        //Type 28
        typeStats[28][3] = 1;
        typeStats[28][0] = AnimationControl.getFrameWidth(28);
        typeStats[28][1] = AnimationControl.getFrameHeight(28);
        typeStats[28][5] = 1;
        typeStats[28][6] = (short)28;
        typeStats[28][11] = 2; //AICODE

        typeStats[28][8] = 5;
        typeStats[28][12] = 1; //entity initiate own command (initCommand)
        typeStats[28][14] = AnimationControl.getFrameSpan(28);//sprite imageID
        
        typeStats[28][15] = AnimationControl.getFrameOffsetX(28);//sprite spriteId
        typeStats[28][16] = AnimationControl.getFrameOffsetY(28);
        typeStats[28][18] = 20; //duration
        typeStats[28][20] = (short)1;//entity layer=1
        
        //Type 15
        typeStats[15][3] = 1; //physic
        typeStats[15][0] = AnimationControl.getFrameWidth(15);
        typeStats[15][1] = AnimationControl.getFrameHeight(15);
        typeStats[15][6] = (short)15;
        typeStats[15][11] = 1;//AICODE
        typeStats[15][5] = 1;
        typeStats[15][8] = 4;
        // The radius is half the frame width minus 2, with integer division first, e.g. 21 gives
        // 10 - 2 = 8.
        typeStats[15][9] = (short)(AnimationControl.getFrameWidth(15)/2-2);
        typeStats[15][14] = AnimationControl.getFrameSpan(15); //imageID
        typeStats[15][15] = AnimationControl.getFrameOffsetX(15);
        typeStats[15][16] = AnimationControl.getFrameOffsetY(15);
        typeStats[15][20] = (short)1;// entity layer=1
        
        //Type 3
        typeStats[3][3] = 1; //phys enable
        typeStats[3][0] = AnimationControl.getFrameWidth(3);
        typeStats[3][1] = AnimationControl.getFrameHeight(3);
        typeStats[3][6] = (short)3;
        typeStats[3][11] = 2; //AICODE
        typeStats[3][5] = 1;
        typeStats[3][8] = 5;
        typeStats[3][14] = AnimationControl.getFrameSpan(3); //imageID
        typeStats[3][15] = AnimationControl.getFrameOffsetX(3);
        typeStats[3][16] = AnimationControl.getFrameOffsetY(3);
        typeStats[3][18] = 3*20; //duration
        typeStats[3][12] = 0; //initCom disable
        typeStats[3][20] = (short)1;
        
        //Type 37
        typeStats[37][3] = 1; //physic
        // Type 37 sets no size, AI code or sprite columns, so those stay 0; spawn creates one at
        // the same point as each type 3 it spawns.
        typeStats[37][6] = (short)37;
        typeStats[37][5] = 1;
        typeStats[37][8] = 5;
        typeStats[37][18] = 3*20;//duration
        
        //Type 38
        typeStats[38][3] = 1;
        typeStats[38][0] = AnimationControl.getFrameWidth(38);
        typeStats[38][1] = AnimationControl.getFrameHeight(38);
        typeStats[38][6] = (short)38;
        typeStats[38][5] = 1;
        typeStats[38][11] = 2; //AICODE
        typeStats[38][14] = AnimationControl.getFrameSpan(38);//sprite imageID
        typeStats[38][15] = AnimationControl.getFrameOffsetX(38);//sprite spriteId
        typeStats[38][16] = AnimationControl.getFrameOffsetY(38);
        typeStats[38][12] = 1; //initCommand
        typeStats[38][20] = (short)1;//entity layer=1
        
        
        //Type 35
        typeStats[35][3] = 1;
        typeStats[35][0] = AnimationControl.getFrameWidth(35);
        typeStats[35][1] = AnimationControl.getFrameHeight(35);
        typeStats[35][6] = (short)35;
        typeStats[35][11] = 2; //AICODE
        typeStats[35][5] = 1;
        typeStats[35][14] = AnimationControl.getFrameSpan(35); //imageID
        typeStats[35][15] = AnimationControl.getFrameOffsetX(35);
        typeStats[35][16] = AnimationControl.getFrameOffsetY(35);
        
        //Type 44
        typeStats[44][3] = 1; //physics
        typeStats[44][5] = 1;
        typeStats[44][0] = AnimationControl.getFrameHeight(44); //IMPORTANT: w/h swapped
        typeStats[44][1] = AnimationControl.getFrameWidth(44);  //IMPORTANT: w/h swapped
        typeStats[44][6] = (short)44; 
        typeStats[44][8] = 1;
        typeStats[44][11] = 2; //AICODE
        typeStats[44][14] = AnimationControl.getFrameSpan(44); //sprite imageID
        typeStats[44][15] = AnimationControl.getFrameOffsetX(44); //sprite spriteId
        typeStats[44][16] = AnimationControl.getFrameOffsetY(44);
        typeStats[44][20] = (short)1;//entity layer=1
        
        //Type 39
        typeStats[39][3] = 1; //physics
        typeStats[39][5] = 1;
        typeStats[39][0] = AnimationControl.getFrameWidth(39);
        typeStats[39][1] = AnimationControl.getFrameHeight(39);
        typeStats[39][6] = (short)39; 
        typeStats[39][11] = 2; //AICODE
        typeStats[39][14] = AnimationControl.getFrameSpan(39); //sprite imageID
        typeStats[39][15] = AnimationControl.getFrameOffsetX(39); //sprite spriteId
        typeStats[39][16] = AnimationControl.getFrameOffsetY(39);
        typeStats[39][12] = 1;       //initCommand
        typeStats[39][20] = (short)1;//entity layer=1
        
        //Types 17 and 18 only carry a type id and physics value
        typeStats[17][6] = (short)17;
        // Physics value 3 appears only in these two rows, and remove has extra unlinking steps for
        // exactly these two types.
        typeStats[17][3] = 3;
        
        typeStats[18][6] = (short)18;
        typeStats[18][3] = 3; 
    }
    /**
     * Returns the new slot id, or -1 when no slot is free or a required partner could not be
     * spawned. x and y are in the units getX and getY return and are multiplied by 100 for
     * BattleWorld. With withAnim false, column 9 is -1 and the frame-offset columns stay 0. Types
     * 24, 11 and 3 spawn a partner through a recursive call, so a single spawn can use two slots.
     */
    public static short spawn(int type, int x, int y, boolean withAnim) {
        short slot = -1;
        int n = 0;
        // First free slot wins, so freed low slots are reused before higher ones. The slot must
        // be free in BattleWorld too, which keeps its last slot for its probe shape.
        for(short idx = 0; idx < entities.length; idx++) {
            // BattleWorld.units is indexed by the same slot, so a slot that is still occupied
            // there stays unusable even when its entity row is null.
            if(entities[idx] == null && BattleWorld.units[idx] == null) {
                slot = idx;
                break;
            }
        }
        if(slot == -1) return -1; //No empty slot found
        entityCount++;
        // All 41 columns start at 0, so each link column is set to -1 explicitly; 0 is a valid
        // slot id and would otherwise read as a link to slot 0.
        entities[slot] = new short[41];
        entities[slot][17] = -1; //Partner
        entities[slot][19] = -1;
        entities[slot][33] = -1;
        entities[slot][14] = -1; //Owner
        entities[slot][13] = -1; //Target
        entities[slot][34] = -1;
        entities[slot][35] = -1;
        entities[slot][38] = -1;//Trigger source
        entities[slot][39] = -1;//Tether partner
        if(withAnim) {
            // The sprite handle from AnimationControl is kept in column 9 and is what setState,
            // updatePositions and remove pass back to AnimationControl.
            entities[slot][9] = AnimationControl.addSprite(type, slot);//animIndex
            AnimationControl.setPosition(entities[slot][9], x, y);
            // Columns 27, 24–25, 20–21 and 22–23 copy the type's frame anchor, hit, node and
            // anchor offsets at index 0; they are written only here, so a spawn without animation
            // keeps them at 0.
            entities[slot][27] = AnimationControl.getFrameAnchor(type);
            entities[slot][24] = AnimationControl.frameHitOffsets[0][0][type];//centre x
            entities[slot][25] = AnimationControl.frameHitOffsets[1][0][type];//centre y
            entities[slot][20] = AnimationControl.frameNodeOffsets[0][0][type];//node x
            entities[slot][21] = AnimationControl.frameNodeOffsets[1][0][type];//node y
            // Column 10 of the shared type row is rewritten before addUnit receives that row, e.g.
            // frame flags 10 and 7 with node offsets 4 and 2 give |(10-4)-(7-2)| = |6-5| = 1.
            typeStats[type][10] = (short)Math.abs((AnimationControl.frameFlags[0][type]-entities[slot][20])-
                                                      (AnimationControl.frameFlags[1][type]-entities[slot][21]));
            entities[slot][22] = AnimationControl.frameAnchorOffsets[0][0][type];
            entities[slot][23] = AnimationControl.frameAnchorOffsets[1][0][type];
        } else {
            entities[slot][9] = -1; //no animation
        }
        // Coordinates reach BattleWorld multiplied by 100, e.g. (37, 12) becomes (3700, 1200);
        // getX, getY and updatePositions divide by 100 to get them back. Everything below reads
        // BattleWorld.units[slot], so it has to come after this call.
        BattleWorld.addUnit(typeStats[type], entities[slot], x * 100, y * 100);
        
        //Entity Linkage or other special cases
        if(BattleWorld.units[slot][6] == 24 || BattleWorld.units[slot][6] == 11) {//spawn a type 23 partner
            // The partner sits left of this entity with its bottom aligned: with x=100, y=50, this
            // type's height 40 and type 23's width 16 and height 10, it spawns at (84, 80).
            // setState uses the same placement for state 0.
            int width = typeStats[23][0]; //width of type 23
            int height = typeStats[type][1]-typeStats[23][1];
            int linkY = y + height;
            int linkX = (x-width);
            int linkType = 23;
            // This recursive spawn takes another slot; if none is free this entity is removed
            // again and spawn reports a full table.
            short linkSlot = spawn(linkType, linkX, linkY, true);
            if(linkSlot == -1) {
                remove(slot);
                return -1;
            }
            // Both rows name each other in column 17, so getPartner works from either side and
            // setGroup on this entity also sets the partner's group.
            entities[slot][17] = (short)linkSlot;
            entities[linkSlot][17] = (short)slot;
            // Runs after the nested spawn, which gave the type 23 partner column 11 = 1 in the
            // check below; this resets it to 0, so only a type 23 spawned on its own keeps 1.
            entities[linkSlot][11] = 0;
        }
        if(BattleWorld.units[slot][6] == 23) {
            entities[slot][11] = 1;
        }
        // Without an animation, column 27 starts at 0, so this leaves 1.
        if(type == 15) {
            entities[slot][27]++;//draw one layer higher
        }
        if(type == 3) { //spawn linked type 37 partner
            short linkSlot;
            int linkX;
            int linkY;
            int linkType;
            
            // The type 37 partner is spawned at exactly the same point as this entity.
            linkY = y;
            linkX = x;
            linkType = 37;
            linkSlot = spawn(linkType, linkX, linkY, true);
            if(linkSlot == -1) { //no slot for the partner
                remove(slot);
                return -1;
            }
            entities[linkSlot][17] = (short) slot;
            entities[slot][17] = (short)linkSlot;
            // Column 26 marks the two roles in the pair: 2 on the type 3 entity and 1 on its
            // partner; types 28 and 13 get 4 below.
            entities[slot][26] = 2;
            entities[linkSlot][26] = 1;
           
            // Only the partner's column 11 becomes 1; the type 3 entity's column 11 stays 0, and
            // that is the value getAction returns for type 3.
            entities[linkSlot][11] = 1;
        }
        if(BattleWorld.units[slot][6] == 28 || BattleWorld.units[slot][6] == 13) {
            entities[slot][26] = 4;
        }
        // Rebuilds activeIndices from scratch in slot order and stops once entityCount occupied
        // slots are copied, e.g. slots 0, 3 and 7 in use give 0, 3, 7. A nested partner spawn has
        // already rebuilt it, but this pass runs after all links are set.
        for(short idx = 0; idx < entities.length; idx++) {
            if(entities[idx] != null) {
                activeIndices[n++] = idx;
            }
            if(n >= entityCount) {
                break;
            }
        }
        // The defaults run last so that setGroup, which follows column 17, also gives a linked
        // partner group 1.
        setGroup(slot,1); //default group
        setPriority(slot,-1); //default priority none
        return slot;
    }
    /**
     * Clears AnimationControl's polygon and line counters, runs one BattleWorld step, and only
     * then copies positions to the sprites, so the sprites end the tick where BattleWorld just
     * placed the units.
     */
    public static void tick() {
        AnimationControl.polygonCount = 0;
        AnimationControl.lineCount = 0;
        BattleWorld.tick();
        updatePositions();
    }
    /**
     * Visits only the first entityCount entries of activeIndices, so it depends on the rebuild
     * done by spawn and remove. Positions are divided by 100 with truncation toward zero, e.g.
     * 12399 gives 123 and -150 gives -1. Entities spawned without animation pass handle -1 to
     * AnimationControl.setPosition.
     */
    public static void updatePositions() {
        for (int i = 0; i < entityCount; i++) {
            short slot = activeIndices[i];
            AnimationControl.setPosition(EntityManager.entities[slot][9], BattleWorld.positions[0][slot] / 100, BattleWorld.positions[1][slot] / 100);
        }
    }
    /**
     * Frees slot id and what hangs off it: the column 17 partner (removed recursively), Linkage
     * pairs and links, a tether's back-link, the sprite and the BattleWorld unit. A null slot
     * returns at once, which also makes a second remove of the same id do nothing. Afterwards
     * entityCount drops and activeIndices is rebuilt.
     */
    public static void remove(int id) {
        if(entities[id] == null) return;//Skip Null entities
        int n = 0;
        if(BattleWorld.unitStates[id][17] != -1) {//Kill the partner
            // The partner's column 17 is cleared before recursing, so the nested remove sees no
            // partner and does not come back to this id, which is still occupied at that point.
            short other = BattleWorld.unitStates[id][17];
            BattleWorld.unitStates[other][17] = -1; //avoid recursion loop
            remove(other);
        }
        short target;
        // A type 19 entity whose column 14 names a chained target releases that target's pair,
        // using the target's own columns 14 and 34.
        if(BattleWorld.units[id][6] == 19 && 
           ((target = BattleWorld.unitStates[id][14]) != -1) &&
              Linkage.isChained(target)) { // Entity has a linked target
            Linkage.unpair(target, BattleWorld.unitStates[target][14], BattleWorld.unitStates[target][34]); //release linkage to target
        }
        //Drop the two-way tether: the partner's link back is cleared
        if(BattleWorld.unitStates[id][39] != -1) { //has a tether partner
            // The tether partner's column 39 is cleared only while both rows exist, so a tether
            // that points at an already-freed slot is skipped.
            if(BattleWorld.unitStates[id] != null &&
               BattleWorld.unitStates[BattleWorld.unitStates[id][39]] != null)
                    BattleWorld.unitStates[BattleWorld.unitStates[id][39]][39] = -1; //partner is no longer tethered
        }
        // This entity's own pair and link are released before its sprite and unit go, using
        // columns 14 and 34 for the pair and the entity row's columns 13 and 35 for the link.
        if(Linkage.isChained(id)) {
            Linkage.unpair(id, BattleWorld.unitStates[id][14],BattleWorld.unitStates[id][34]);
        }
        Linkage.unlink(id, entities[id][13], entities[id][35]);
        // Column 9 is -1 for entities spawned without animation, so no sprite removal is attempted
        // for them.
        if(entities[id][9] != -1)
            AnimationControl.removeSprite(entities[id][9]);
        
        //Exceptions
        if(BattleWorld.units[id][6] == 18 && Linkage.isChained(BattleWorld.unitStates[id][14])) {
            // For type 18, the chained entity named in column 14 is unpaired from its own column
            // 14 target, with -1 as the third argument.
            short linkedIdx = BattleWorld.unitStates[id][14];
            short linkedTarget = Linkage.unitStates[linkedIdx][14];
            Linkage.unpair(linkedIdx,linkedTarget,-1);

        }
        
        // For type 17, a chained column 13 entity has its link tick to -1.
        if(BattleWorld.units[id][6] == 17 && Linkage.isLinked(BattleWorld.unitStates[id][13])) {
            // Mirrors the type 18 case, but uses column 13, isLinked and unlink in place of column
            // 14, isChained and unpair.
            short linkedIdx = BattleWorld.unitStates[id][13];
            short linkedTarget = Linkage.unitStates[linkedIdx][13];
            Linkage.unlink(linkedIdx,linkedTarget,-1);
        }
        // BattleWorld.removeUnit receives the value in column 6 of this entity's row; the row is
        // nulled only after this, so every read above can still use it.
        BattleWorld.removeUnit(entities[id][6]);
        entities[id] = null;
        entityCount--;
        // Same rebuild as in spawn; when entityCount is 0 it stops on the first slot and leaves
        // activeIndices untouched.
        for(short idx = 0; idx < entities.length; idx++) {
            if(entities[idx] != null) {
                activeIndices[n++] = idx;
            }
            if(n >= entityCount) break;
        }
    } 
    /**
     * For type 3, the state is treated as a direction and handed to setDirection. For other types,
     * a repeated state returns before any AnimationControl call; a new state is written to columns
     * 12 and 18 and applied to the sprite in column 9.
     */
    public static void setState(int id, int state) {
        if(BattleWorld.units[id][6] == 3) {
            setDirection(id,state);
            return;
        }
        if(state == entities[id][12]) return;//this is the active state already -> skip
        short handle = entities[id][9];
        entities[id][12] = (short)state;
        entities[id][18] = (short)state;
        AnimationControl.setFrame( handle, state);
        AnimationControl.refreshFrame(handle);
        // For types 24 and 11, the partner from column 17 is moved so it stays bottom-aligned:
        // state 0 puts it left at x minus the partner's width, and any other state puts it right
        // at x plus this entity's width. E.g. with x=100, width 30, partner width 16 and heights
        // 40 and 10, state 0 gives (84, y+30) and state 1 gives (130, y+30).
        if(BattleWorld.units[id][6] == 24 || BattleWorld.units[id][6] == 11) {// move the linked partner along
            short partner = BattleWorld.unitStates[id][17];
            int dy = (BattleWorld.units[id][1] - BattleWorld.units[partner][1]);
            int offsetX;
            if(state == 0) {
                offsetX= -BattleWorld.units[partner][0];
                setPosition(partner, BattleWorld.positions[0][id] / 100 + offsetX, BattleWorld.positions[1][id] / 100 + dy);
            } else {
                short width = BattleWorld.units[id][0];
                setPosition(partner, BattleWorld.positions[0][id] /100 + width, BattleWorld.positions[1][id] / 100 + dy);
            }
        }
    }
    /**
     * Writes the direction to column 11 of BattleWorld.unitStates and refreshes this sprite. Types
     * 3 and 37 form a pair, and the partner in column 17 gets dir^1, which swaps 0 with 1 and 2
     * with 3; e.g. dir 1 gives the partner 0. The partner is updated directly rather than through
     * setDirection, so the two never call each other back.
     */
    public static void setDirection(int id, int dir) {
        BattleWorld.unitStates[id][11] = (short) dir;
        AnimationControl.refreshFrame(entities[id][9]);
        if(BattleWorld.units[id][6] == 3) { //update direction of partner
            BattleWorld.unitStates[BattleWorld.unitStates[id][17]][11] =  (short) (dir^1);
            AnimationControl.refreshFrame(BattleWorld.unitStates[BattleWorld.unitStates[id][17]][9]);
        }
        if(BattleWorld.units[id][6] == 37){ //update direction of partner
            BattleWorld.unitStates[BattleWorld.unitStates[id][17]][11] =  (short) (dir^1);
            AnimationControl.refreshFrame(BattleWorld.unitStates[BattleWorld.unitStates[id][17]][9]);
        }
    }
    /**
     * Writes the same scaled point into all three coordinate pairs of BattleWorld.positions (rows
     * 0–1, 2–3 and 4–5), e.g. (12, 5) stores 1200 and 500 in each. The sprite is not moved here;
     * tick's updatePositions does that.
     */
    public static void setPosition(int id, int x, int y) {// 100*x, 100*y for precision
        BattleWorld.positions[0][id] = x * 100;
        BattleWorld.positions[1][id] = y * 100;
        BattleWorld.positions[2][id] = x * 100;
        BattleWorld.positions[3][id] = y * 100;
        BattleWorld.positions[4][id] = x * 100;
        BattleWorld.positions[5][id] = y * 100;
    }
    /**
     * Reads the type number from column 6 of BattleWorld's unit row for the slot.
     */
    public static int getType(int id) {
        return BattleWorld.units[id][6];
    }
    /**
     * The argument indexes typeStats directly, so it is taken as a type number 0–49 rather than a
     * slot id. The result is true for the types whose column 12 is 1, which initTypeStats sets for
     * types 7, 14, 20, 25, 26, 27, 28, 38 and 39.
     */
    public static boolean isActive(int id) {
        if(typeStats[id][12] != 0) return true;
        return false;
    }
    /**
     * True only when column 16 of the unit's BattleWorld state row is exactly 1.
     */
    public static boolean isPlayerOwned(int id) {
        if(BattleWorld.unitStates[id][16] == 1) return true;
        return false;
    }
    /**
     * Column 11 of the entity row stays 0 unless spawn set it to 1, which happens for type 23 rows
     * spawned on their own and for type 37 partners.
     */
    public static int getMode(int id) {
        return entities[id][11];
    }
    public static int getX(int id) {
        return BattleWorld.positions[0][id]/100;
    }
    /**
     * Adds half the width from BattleWorld.units column 0, using integer division, e.g. x 40 and
     * width 15 give 47.
     */
    public static int getCenterX(int id) {
        return BattleWorld.positions[0][id]/100+BattleWorld.units[id][0]/2;
    }
    public static int getY(int id) {
        return BattleWorld.positions[1][id]/100;
    }
    /**
     * Adds half the height from BattleWorld.units column 1, using integer division, e.g. y 20 and
     * height 9 give 24.
     */
    public static int getCenterY(int id) {
        return BattleWorld.positions[1][id]/100+BattleWorld.units[id][1]/2;
    }
    /**
     * Stores the group in column 16 and copies it to the column 17 partner, one step only; since
     * spawn links pairs both ways, calling it on either member updates both.
     */
    public static void setGroup(int id, int group) {
        entities[id][16] = (short)group; 
        if(getPartner(id) != -1) {// also set to group of partner 
            entities[getPartner(id)][16] = (short)group;//but not vice versa
        }
    }
    /**
     * Type 3 reads column 11 of its entity row; every other type reads column 12 of
     * BattleWorld.unitStates.
     */
    public static int getAction(int id) {
        if(BattleWorld.units[id][6] == 3) {
            return entities[id][11];
        }
        return BattleWorld.unitStates[id][12];
    }
    /**
     * Column 13 starts at -1 from spawn, meaning no target.
     */
    public static int getTarget(int id) {
        return entities[id][13];
    }
    /**
     * Column 14 starts at -1 from spawn, meaning no owner.
     */
    public static int getOwner(int id) {
        return entities[id][14];
    }
    /**
     * Column 17 is -1 when unlinked; otherwise it holds the partner's slot id, which spawn sets
     * both ways for types 24, 11 and 3.
     */
    public static int getPartner(int id) {
        return entities[id][17];
    }
    /**
     * The int is narrowed to short, so values outside the short range wrap, e.g. 40000 is stored
     * as -25536; spawn sets -1.
     */
    public static void setPriority(int id, int priority) {
        entities[id][30] = (short)priority;
    }
    public static int getPriority(int id) {
        return entities[id][30];
    }
    /**
     * Reads column 20 of BattleWorld's unit row for the slot, not of the entity row.
     */
    public static int getGoalGroup(int id) {
        return BattleWorld.units[id][20];    
    }
}

/*
 * Holds fixed numbers for the rest of the program: named int constants in several numbered
 * families, plus int arrays that hold longer runs of values. There are no methods, so the only
 * shared state is these static fields. The int fields are compile-time constants: javac copies
 * their values into any class that reads them, so changing one here means recompiling every class
 * that uses it. The arrays are not constants in that sense. They are built once, when the class is
 * first initialized, and every reader then gets the same array object.
 */
package app.ids;

/**
 * Final, and every member is static, so callers read values through the class name and have no
 * reason to create an instance. Reading an int constant does not initialize the class, because its
 * value is already copied into the caller; reading any array field does initialize it.
 */
public final class ResourceIds {
    /**
     * For A through D each letter has three values with fixed spacing: the 0 value is one less
     * than the bare value, and the 1 value is 32 more. For example, indexA=2 gives indexA0=1 and
     * indexA1=34, and indexD=5 gives indexD0=4 and indexD1=37. Keep this spacing if a letter is
     * added to this run.
     */
    public static final int indexA = 2;
    public static final int indexA0 = 1;
    public static final int indexA1 = 34;
    public static final int indexB = 3;
    public static final int indexB0 = 2;
    public static final int indexB1 = 35;
    public static final int indexC = 4;
    public static final int indexC0 = 3;
    public static final int indexC1 = 36;
    public static final int indexD = 5;
    public static final int indexD0 = 4;
    public static final int indexD1 = 37;
    /**
     * indexE keeps the minus-one step (6 and 5), but indexF has no 0 or 1 companion. From G to K
     * the bare values continue from 8 up to 12, while the 0 values restart at 0 (G0=0 through
     * K0=4) and the 1 values restart at 0 from I (I1=0 through K1=2).
     */
    public static final int indexE = 6;
    public static final int indexE0 = 5;
    public static final int indexF = 7;
    public static final int indexG = 8;
    public static final int indexG0 = 0;
    public static final int indexH = 9;
    public static final int indexH0 = 1;
    public static final int indexI = 10;
    public static final int indexI0 = 2;
    public static final int indexI1 = 0;
    public static final int indexJ = 11;
    public static final int indexJ0 = 3;
    public static final int indexJ1 = 1;
    public static final int indexK = 12;
    public static final int indexK0 = 4;
    public static final int indexK1 = 2;
    /**
     * The 1 values carry on from indexK1=2 through L1=3, M1=4 and N1=5. The bare values restart at
     * 0 here (M=0, N=1, O=2), so indexM and indexR are equal, as are indexN and indexS.
     */
    public static final int indexL1 = 3;
    public static final int indexM = 0;
    public static final int indexM1 = 4;
    public static final int indexN = 1;
    public static final int indexN1 = 5;
    public static final int indexO = 2;
    /**
     * From R to Z the bare values run 0 to 8. Each 0 companion, starting at S, is one less than
     * its letter: S0=0, T0=1 and so on up to Z0=7.
     */
    public static final int indexR = 0;
    public static final int indexS = 1;
    public static final int indexS0 = 0;
    public static final int indexT = 2;
    public static final int indexT0 = 1;
    public static final int indexU = 3;
    public static final int indexU0 = 2;
    public static final int indexV = 4;
    public static final int indexV0 = 3;
    public static final int indexW = 5;
    public static final int indexW0 = 4;
    public static final int indexX = 6;
    public static final int indexX0 = 5;
    public static final int indexY = 7;
    public static final int indexY0 = 6;
    public static final int indexZ = 8;
    public static final int indexZ0 = 7;
    /**
     * The 1 values form one unbroken run from offsetA1=8 to offsetZ1=33. The 0 values run one
     * ahead, A0=9 through M0=21, and then jump: offsetN0 is 23 while offsetN1 is 21. From N to X
     * the 0 value is two more than the 1 value (X0=33, X1=31), so no 0 value is 22.
     */
    public static final int offsetA0 = 9;
    public static final int offsetA1 = 8;
    public static final int offsetB0 = 10;
    public static final int offsetB1 = 9;
    /**
     * The 2 values run from offsetB2=0 to offsetG2=5, the same 0 to 5 range as offsetQ to offsetV.
     */
    public static final int offsetB2 = 0;
    public static final int offsetC0 = 11;
    public static final int offsetC1 = 10;
    public static final int offsetC2 = 1;
    public static final int offsetD0 = 12;
    public static final int offsetD1 = 11;
    public static final int offsetD2 = 2;
    public static final int offsetE0 = 13;
    public static final int offsetE1 = 12;
    public static final int offsetE2 = 3;
    public static final int offsetF0 = 14;
    public static final int offsetF1 = 13;
    public static final int offsetF2 = 4;
    public static final int offsetG0 = 15;
    public static final int offsetG1 = 14;
    public static final int offsetG2 = 5;
    public static final int offsetH0 = 16;
    public static final int offsetH1 = 15;
    public static final int offsetI0 = 17;
    public static final int offsetI1 = 16;
    public static final int offsetJ0 = 18;
    public static final int offsetJ1 = 17;
    public static final int offsetK0 = 19;
    public static final int offsetK1 = 18;
    public static final int offsetL0 = 20;
    public static final int offsetL1 = 19;
    public static final int offsetM0 = 21;
    public static final int offsetM1 = 20;
    public static final int offsetN0 = 23;
    public static final int offsetN1 = 21;
    public static final int offsetO0 = 24;
    public static final int offsetO1 = 22;
    public static final int offsetP0 = 25;
    public static final int offsetP1 = 23;
    /**
     * offsetQ through offsetV count 0 to 5 with no suffix, mixed in among the 0 and 1 series of
     * the same letters.
     */
    public static final int offsetQ = 0;
    public static final int offsetQ0 = 26;
    public static final int offsetQ1 = 24;
    public static final int offsetR = 1;
    public static final int offsetR0 = 27;
    public static final int offsetR1 = 25;
    public static final int offsetS = 2;
    public static final int offsetS0 = 28;
    public static final int offsetS1 = 26;
    public static final int offsetT = 3;
    public static final int offsetT0 = 29;
    public static final int offsetT1 = 27;
    public static final int offsetU = 4;
    public static final int offsetU0 = 30;
    public static final int offsetU1 = 28;
    public static final int offsetV = 5;
    public static final int offsetV0 = 31;
    public static final int offsetV1 = 29;
    public static final int offsetW0 = 32;
    public static final int offsetW1 = 30;
    public static final int offsetX0 = 33;
    public static final int offsetX1 = 31;
    /**
     * offsetY and offsetZ restart the bare series at 0 and 1, and offsetZ0 is 0. offsetY has no 0
     * value, which is why the 0 series ends at X0=33 while the 1 series goes on to Z1=33.
     */
    public static final int offsetY = 0;
    public static final int offsetY1 = 32;
    public static final int offsetZ = 1;
    public static final int offsetZ0 = 0;
    public static final int offsetZ1 = 33;
    /**
     * Each table below lists its values in ascending order, with the eight-digit values before the
     * ten-digit ones. tableA has 29 entries. The largest value in this class, 2130904315, is below
     * Integer.MAX_VALUE (2147483647), so every literal fits in an int.
     */
    public static final int[] tableA = {2130903108, 2130903115, 2130903116, 2130903289, 2130903290, 2130903291, 2130903292, 2130903293, 2130903294, 2130903332, 2130903349, 2130903350, 2130903432, 2130903631, 2130903638, 2130903644, 2130903645, 2130903648, 2130903667, 2130903685, 2130903804, 2130903926, 2130903975, 2130903983, 2130903984, 2130904088, 2130904092, 2130904196, 2130904208};
    /**
     * A one-element table. Its single value, 16842931, is also the first entry of tableP1, but the
     * two are separate arrays.
     */
    public static final int[] tableB = {16842931};
    public static final int[] tableC = {16843071};
    /**
     * Five of the six values here also appear in tableA: all except 2130903249.
     */
    public static final int[] tableD = {2130903108, 2130903115, 2130903249, 2130903631, 2130904092, 2130904208};
    public static final int[] tableE = {2130903453, 2130903673};
    public static final int[] tableF = {16842994, 2130903168, 2130903169, 2130903793, 2130903794, 2130903922, 2130904042, 2130904044};
    public static final int[] tableG = {16843033, 2130904067, 2130904194, 2130904195};
    public static final int[] tableH = {16843074, 2130904190, 2130904191, 2130904192};
    public static final int[] tableI = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] tableJ = {16842804, 2130903102, 2130903103, 2130903104, 2130903105, 2130903106, 2130903410, 2130903411, 2130903412, 2130903413, 2130903415, 2130903416, 2130903417, 2130903418, 2130903435, 2130903588, 2130903610, 2130903619, 2130903710, 2130903786, 2130904132, 2130904166};
    /**
     * By far the longest table. It begins with two eight-digit values, followed by a long
     * ascending run of ten-digit values with small gaps.
     */
    public static final int[] tableK = {16842839, 16842926, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903055, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075, 2130903080, 2130903082, 2130903083, 2130903084, 2130903085, 2130903101, 2130903144, 2130903161, 2130903162, 2130903163, 2130903164, 2130903165, 2130903171, 2130903172, 2130903197, 2130903206, 2130903257, 2130903258, 2130903259, 2130903260, 2130903261, 2130903262, 2130903263, 2130903270, 2130903271, 2130903278, 2130903304, 2130903346, 2130903347, 2130903348, 2130903351, 2130903353, 2130903420, 2130903421, 2130903429, 2130903430, 2130903431, 2130903644, 2130903661, 2130903789, 2130903790, 2130903791, 2130903792, 2130903795, 2130903796, 2130903797, 2130903798, 2130903799, 2130903800, 2130903801, 2130903802, 2130903803, 2130903951, 2130903952, 2130903953, 2130903974, 2130903976, 2130903991, 2130903993, 2130903994, 2130903995, 2130904019, 2130904022, 2130904023, 2130904024, 2130904054, 2130904055, 2130904099, 2130904143, 2130904145, 2130904146, 2130904147, 2130904149, 2130904150, 2130904151, 2130904152, 2130904160, 2130904161, 2130904210, 2130904211, 2130904212, 2130904213, 2130904292, 2130904306, 2130904307, 2130904308, 2130904309, 2130904310, 2130904311, 2130904312, 2130904313, 2130904314, 2130904315};
    public static final int[] tableL = {2130903086};
    public static final int[] tableM = {16843173, 16843551, 16844359, 2130903087, 2130903704};
    public static final int[] tableN = {16843015, 2130903166, 2130903173, 2130903174};
    /**
     * tableO and tableP hold the same six consecutive values in the same order, but they are
     * distinct objects: tableO == tableP is false, while java.util.Arrays.equals(tableO, tableP)
     * is true.
     */
    public static final int[] tableO = {2130903354, 2130903355, 2130903356, 2130903357, 2130903358, 2130903359};
    public static final int[] tableP = {2130903354, 2130903355, 2130903356, 2130903357, 2130903358, 2130903359};
    public static final int[] tableW = {2130903097, 2130903098, 2130903122, 2130903256, 2130903414, 2130903624, 2130904053, 2130904178};
    public static final int[] tableX = {16843037, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903517};
    public static final int[] tableLUpper = {2130903499, 2130903501, 2130903522};
    /**
     * A fully consecutive run from 2130903360 to 2130903405, which is 405 - 360 + 1 = 46 entries.
     * Inserting a value anywhere shifts the position of every later entry.
     */
    public static final int[] tablePUpper = {2130903360, 2130903361, 2130903362, 2130903363, 2130903364, 2130903365, 2130903366, 2130903367, 2130903368, 2130903369, 2130903370, 2130903371, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376, 2130903377, 2130903378, 2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903384, 2130903385, 2130903386, 2130903387, 2130903388, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903395, 2130903396, 2130903397, 2130903398, 2130903399, 2130903400, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405};
    /**
     * Also consecutive: 2130903806 to 2130903839, 34 entries.
     */
    public static final int[] tableQUpper = {2130903806, 2130903807, 2130903808, 2130903809, 2130903810, 2130903811, 2130903812, 2130903813, 2130903814, 2130903815, 2130903816, 2130903817, 2130903818, 2130903819, 2130903820, 2130903821, 2130903822, 2130903823, 2130903824, 2130903825, 2130903826, 2130903827, 2130903828, 2130903829, 2130903830, 2130903831, 2130903832, 2130903833, 2130903834, 2130903835, 2130903836, 2130903837, 2130903838, 2130903839};
    public static final int[] tableY0 = {2130903494, 2130903495, 2130903496, 2130903500, 2130903503, 2130903505};
    public static final int[] tableF0 = {2130903497, 2130903498, 2130903518, 2130903519, 2130903520};
    /**
     * Consecutive from 2130904219 to 2130904263, which is 45 entries.
     */
    public static final int[] tableL0 = {2130904219, 2130904220, 2130904221, 2130904222, 2130904223, 2130904224, 2130904225, 2130904226, 2130904227, 2130904228, 2130904229, 2130904230, 2130904231, 2130904232, 2130904233, 2130904234, 2130904235, 2130904236, 2130904237, 2130904238, 2130904239, 2130904240, 2130904241, 2130904242, 2130904243, 2130904244, 2130904245, 2130904246, 2130904247, 2130904248, 2130904249, 2130904250, 2130904251, 2130904252, 2130904253, 2130904254, 2130904255, 2130904256, 2130904257, 2130904258, 2130904259, 2130904260, 2130904261, 2130904262, 2130904263};
    public static final int[] tableM0 = {2130903545, 2130903552, 2130903560, 2130903568, 2130903584};
    public static final int[] tableN0 = {2130903537, 2130903546, 2130903553, 2130903569};
    public static final int[] tableO0 = {2130903547, 2130903554, 2130903570};
    public static final int[] tableP0 = {2130903548, 2130903555, 2130903571};
    public static final int[] tableQ0 = {2130903550, 2130903557, 2130903573};
    /**
     * Starts with 16842927, the same first value as tableO1 and tableJ2. The ten-digit part skips
     * some numbers in its range; several of the skipped ones appear in tableM0, tableN0, tableO0,
     * tableP0, tableQ0 and tableE1.
     */
    public static final int[] tableR0 = {16842927, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903549, 2130903556, 2130903559, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903572, 2130903574, 2130903576, 2130903578, 2130903579, 2130903580, 2130903581, 2130903582, 2130903583};
    public static final int[] tableE1 = {2130903536, 2130903551, 2130903558, 2130903575, 2130903577};
    public static final int[] tableF1 = {2130903611, 2130903612, 2130903613, 2130903614, 2130903615, 2130903616, 2130903617};
    public static final int[] tableG1 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903609, 2130903618, 2130903619, 2130903620, 2130904282};
    public static final int[] tableH1 = {2130903423, 2130903424, 2130903425, 2130903426, 2130903427, 2130903428};
    public static final int[] tableO1 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130903350, 2130903352, 2130903878, 2130904038};
    public static final int[] tableP1 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] tableQ1 = {16843436, 16843437};
    /**
     * Five of these six values also appear in tableS1; only 16843232 does not.
     */
    public static final int[] tableR1 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] tableS1 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903056, 2130903076, 2130903078, 2130903088, 2130903288, 2130903654, 2130903655, 2130903933, 2130904036, 2130904215};
    public static final int[] tableT1 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903980, 2130904086};
    public static final int[] tableU1 = {16843126, 16843465, 2130903941};
    public static final int[] tableV1 = {2130904075};
    public static final int[] tableW1 = {2130903943, 2130903949};
    public static final int[] tableX1 = {16842948, 16842987, 16842993, 2130903473, 2130903474, 2130903475, 2130903476, 2130903477, 2130903714, 2130904005, 2130904052, 2130904068};
    public static final int[] tableY1 = {16842970, 16843039, 16843296, 16843364, 2130903242, 2130903279, 2130903341, 2130903626, 2130903656, 2130903711, 2130903988, 2130903989, 2130904017, 2130904018, 2130904087, 2130904096, 2130904298};
    public static final int[] tableZ1 = {16842930, 16843126, 16843131, 16843362, 2130903975};
    public static final int[] tableA2 = {2130903478, 2130903502, 2130903504, 2130903521, 2130903523, 2130903524};
    public static final int[] tableH2 = {16843044, 16843045, 16843074, 2130904041, 2130904060, 2130904097, 2130904098, 2130904100, 2130904184, 2130904185, 2130904186, 2130904264, 2130904271, 2130904272};
    /**
     * The last four values, 2130903610, 2130903619, 2130904132 and 2130904166, also appear near
     * the end of tableJ.
     */
    public static final int[] tableI2 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903610, 2130903619, 2130904132, 2130904166};
    /**
     * Shares 2130903289 through 2130903294 and 2130903975 with tableA, and these arrays are still
     * independent objects.
     */
    public static final int[] tableJ2 = {16842927, 16843072, 2130903167, 2130903250, 2130903251, 2130903289, 2130903290, 2130903291, 2130903292, 2130903293, 2130903294, 2130903804, 2130903805, 2130903871, 2130903879, 2130903923, 2130903924, 2130903975, 2130904088, 2130904090, 2130904091, 2130904196, 2130904200, 2130904201, 2130904202, 2130904203, 2130904204, 2130904205, 2130904206, 2130904207};
    public static final int[] tableK2 = {16842752, 16842970, 2130903945, 2130903948, 2130904176};
    public static final int[] tableL2 = {16842964, 2130903117, 2130903118};
    /**
     * The last table, with three values; its first, 16842994, is also the first entry of tableF.
     */
    public static final int[] tableM2 = {16842960, 16842994, 16842995};
}

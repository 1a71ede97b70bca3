/**
 * Groups constant lookup tables as interface fields, which are implicitly public, static and
 * final, so implementing classes read them without qualification. The interface declares no
 * methods; what each table means lies with the code that indexes it.
 */
public interface Renderable {
    /**
     * Five groups of four triples, indexed [group][entry][0..2], with every value in 0 to 255;
     * within each group the values grow from the first triple to the last.
     */
    static final int[][][] gradientColors = {
        {{1, 104, 174}, {22, 122, 195}, {46, 139, 211}, {89, 165, 228}},
        {{8, 52, 182}, {34, 73, 200}, {82, 113, 225}, {106, 131, 234}},
        {{198, 92, 0}, {212, 103, 6}, {220, 118, 24}, {239, 160, 79}},
        {{4, 78, 129}, {16, 88, 140}, {38, 104, 155}, {83, 129, 171}},
        {{90, 68, 42}, {100, 80, 54}, {117, 99, 74}, {133, 120, 100}}
    };
    /**
     * Four resource paths under /i/, then the bare entry "txt".
     */
    static final String[] dataPaths = {"/i/fish.dat", "/i/item.dat", "/i/aqua.dat", "/i/play.dat", "txt"};
    static final short[] aquaImageOffsets = {0, 0, -135, 0, -12, -12, -90, -5, -50, -20, -63, -1, -63, -1, -63, -1, -64, -20, 53, 11, 53, 11};
    static final byte[] rodFrameOffsets = { 50, 53, 4, 9, -1, 9, -5, 9, -8, 10, -11, 11, -15, 12, -19, 14, -21, 16, -24, 24, -24, 34};
    static final short[] meterImageOffsets = {80, 6, 20, 5, -5, 4, 12, 12, 10, 58, 15, 9, 11, 5};
    static final byte[] bodyOffsets = {23, 72, 13, 90, 24, 97, 28, 97, 13, 114, 14, 118, 36, 103, 12, 96, 18, 111};
    static final byte[] effectOffsets = {23, 97, 46, 95, 24, 95, 41, 95, 6, 5, 7, 5, 7, 6, 1, 11};
    static final byte[] anchorOffsets = {1, 16, 1, 32, 1, 35, 1, 29, 1, 27, 1, 26, 5, 4, 9, 6, 12, 10, 18, 16, 26, 22, 25, 21, 30, 48};
    /**
     * Ten rows of differing lengths, from 2 to 28 entries, with every entry between 0 and 11.
     */
    static final byte[][] animSequences = {
        {4, 5, 4, 3},
        {6, 7},
        {6, 7, 6, 7, 8, 9, 10, 11},
        {6, 7, 6, 7, 6, 7, 6, 7, 8, 9, 10, 11},
        {6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 8, 9, 10, 11},
        {6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 8, 9, 10, 11},
        {4, 5, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 5, 4, 3, 4, 5, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 5, 4, 3, 1, 2, 4, 5, 4, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 5, 4, 3, 1, 2, 4, 5, 4, 3, 1, 2, 4, 5, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };
    /**
     * fishFrameOffsets, itemFrameOffsets, aquaFrameOffsets and playFrameOffsets each start at 0
     * and rise with every entry, staying within the short range.
     */
    static final short[] fishFrameOffsets = {0, 625, 1180, 1749, 2408, 3096, 3871, 4409, 5299, 5967, 7042, 7536, 8183, 8482, 9021, 9385, 9933, 10476, 10806, 11375, 12093, 12913, 13282, 13931, 14479, 14920, 15410, 16092, 16595, 17392, 18509, 19219, 19784, 20457, 21054, 21670, 22610, 23208, 23850, 24824, 25079};
    static final short[] itemFrameOffsets = {0, 194, 400, 606, 812, 990, 1168, 1346, 1537, 1721, 1899, 2119, 2314, 2492, 2712, 2929, 3116, 3279, 3477, 3667, 3925, 4102, 4279, 4456, 4633, 4819, 4981, 5169, 5416, 5578, 5804, 5973, 6129, 6291, 6507, 6709, 6957, 7208, 7428, 7660, 7840, 8020, 8235, 8416, 8622, 8828, 9034, 9240, 9446, 9627, 9840, 10049, 10298, 10491, 10708, 10972, 11238, 11504, 11770, 12022, 12283, 12492, 12744, 13010, 13184, 13367, 13579, 13726, 13914, 14102, 14294, 14501, 14706, 14913};
    static final short[] aquaFrameOffsets = {0, 288, 597, 921, 1387, 1767, 2141, 2464, 2811, 3150, 3642, 3932, 5102, 5519, 5965, 6498, 6900, 7087, 7272, 7460, 8535};
    static final short[] playFrameOffsets = {0, 529, 995, 1423, 2136, 2677, 3031, 3628, 3740, 3850, 3957, 4068, 4179, 4295, 4418, 4552, 4694, 4839, 5171, 5369, 5531, 5706, 5927, 6201, 6361, 6552, 6902, 7062, 7252, 7446, 7635, 7814, 7992, 8108, 8243, 8397, 8587, 8785, 8929, 9120, 9735, 10500, 11224, 12021, 12681, 13278, 14032, 14800, 15452, 15660, 15840, 16016, 16195, 16325, 16456, 16586, 16695};
}

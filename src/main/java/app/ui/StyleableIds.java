/*
 * Holds a fixed set of int arrays as public static constants; the class declares no methods, so
 * every reader shares the same array objects, built once when the class is initialized. Every
 * value lies in one of two bands: a low one from 16842752 to 16844359, and a high one from
 * 2130968576 to 2130969617, still below Integer.MAX_VALUE (2147483647) so each fits a plain int
 * literal. In every non-empty array the entries rise strictly, so low-band values come first and
 * no array repeats a value. Many arrays overlap, two pairs match exactly, and five are empty.
 */
package app.ui;

/**
 * Being final, the class cannot be subclassed, and since every field is static an instance would
 * carry no state. The final on each field fixes only the reference, so a write to an element
 * changes the one shared array for every reader; treat the contents as read-only. Because each
 * array is sorted ascending, Arrays.binarySearch gives correct results on it, provided edits keep
 * that order.
 */
public final class StyleableIds {
    /**
     * 29 entries, valid indexes 0 to 28, all in the high band. The run 2130968819 to 2130968824
     * (indexes 3 to 8) also appears in attrIdsUpperI1, and 2130968911 sits at index 12.
     */
    public static final int[] attrIdsA = {
            2130968636,
            2130968643,
            2130968644,
            2130968819,
            2130968820,
            2130968821,
            2130968822,
            2130968823,
            2130968824,
            2130968862,
            2130968878,
            2130968879,
            2130968911,
            2130969020,
            2130969027,
            2130969033,
            2130969034,
            2130969041,
            2130969054,
            2130969075,
            2130969189,
            2130969289,
            2130969335,
            2130969342,
            2130969343,
            2130969431,
            2130969435,
            2130969547,
            2130969560
    };
    /**
     * A single entry, so length is 1 and only index 0 is valid. The same value opens
     * attrIdsUpperR, attrIdsU0 and attrIdsC1.
     */
    public static final int[] attrIdsB = {
            16842931
    };
    /**
     * A single entry; the same value also appears in attrIdsUpperB, attrIdsUpperM, attrIdsUpperN,
     * attrIdsUpperP, attrIdsUpperG1 and attrIdsUpperJ1.
     */
    public static final int[] attrIdsC = {
            16843071
    };
    /**
     * Empty, so length is 0: a loop over it runs zero times, and reading index 0 throws
     * ArrayIndexOutOfBoundsException. Each {} creates its own object, so this array is not == to
     * attrIdsN or the other empty arrays.
     */
    public static final int[] attrIdsD = {};

    /**
     * Six entries; five of them (all except 2130968758) also appear in attrIdsA, including its
     * first two.
     */
    public static final int[] attrIdsE = {
            2130968636,
            2130968643,
            2130968758,
            2130969020,
            2130969435,
            2130969560
    };

    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsF = {
            2130968935,
            2130969060
    };
    /**
     * Eight entries: one low-band value at index 0, then seven high-band values at indexes 1 to 7.
     */
    public static final int[] attrIdsG = {
            16842994,
            2130968694,
            2130968695,
            2130969178,
            2130969179,
            2130969285,
            2130969387,
            2130969389
    };
    /**
     * Six low-band entries, with the same contents in the same order as attrIdsX1. They are still
     * separate objects, so Arrays.equals is true but == is false, and a write to one does not show
     * in the other.
     */
    public static final int[] attrIdsH = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * Two entries; 16843161 at index 1 is also the only entry of attrIdsY1 and index 0 of
     * attrIdsJ.
     */
    public static final int[] attrIdsI = {
            16842960,
            16843161
    };
    /**
     * Four low-band entries; the last three, 16843849 to 16843851, are consecutive.
     */
    public static final int[] attrIdsJ = {
            16843161,
            16843849,
            16843850,
            16843851
    };
    /**
     * Eight entries: three low-band at indexes 0 to 2, then five high-band starting with
     * 2130968911 at index 3.
     */
    public static final int[] attrIdsK = {
            16842964,
            16843919,
            16844096,
            2130968911,
            2130968936,
            2130969168,
            2130969169,
            2130969421
    };
    /**
     * Four high-band entries, indexes 0 to 3.
     */
    public static final int[] attrIdsL = {
            2130969415,
            2130969416,
            2130969418,
            2130969419
    };
    /**
     * Three consecutive values, 2130969165 to 2130969167.
     */
    public static final int[] attrIdsM = {
            2130969165,
            2130969166,
            2130969167
    };
    /**
     * Empty, length 0; a separate object from attrIdsD and the other empty arrays.
     */
    public static final int[] attrIdsN = {};

    /**
     * Four entries: one low-band value, then three high-band ones.
     */
    public static final int[] attrIdsO = {
            16843033,
            2130969402,
            2130969545,
            2130969546
    };
    /**
     * Four entries: one low-band value, then the consecutive run 2130969541 to 2130969543.
     */
    public static final int[] attrIdsP = {
            16843074,
            2130969541,
            2130969542,
            2130969543
    };
    /**
     * Seven entries, all in the low band; 16843117 to 16843120 run consecutively at indexes 1 to
     * 4.
     */
    public static final int[] attrIdsQ = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };
    /**
     * 22 entries: 16842804 at index 0, then 21 high-band values. 2130968998, 2130969007,
     * 2130969476 and 2130969525 also close attrIdsUpperE1, though here 2130969101 and 2130969171
     * sit between them.
     */
    public static final int[] attrIdsR = {
            16842804,
            2130968630,
            2130968631,
            2130968632,
            2130968633,
            2130968634,
            2130968892,
            2130968893,
            2130968894,
            2130968895,
            2130968897,
            2130968898,
            2130968899,
            2130968900,
            2130968915,
            2130968967,
            2130968998,
            2130969007,
            2130969101,
            2130969171,
            2130969476,
            2130969525
    };
    /**
     * The second-largest array, with 127 entries (indexes 0 to 126): two low-band values, then 125
     * high-band ones. The opening run 2130968576 to 2130968588 skips 2130968589, a value that
     * appears in attrIdsUpperQ0. The list ends with ten consecutive values, 2130969605 to
     * 2130969614.
     */
    public static final int[] attrIdsS = {
            16842839,
            16842926,
            2130968576,
            2130968577,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968590,
            2130968591,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968612,
            2130968613,
            2130968614,
            2130968615,
            2130968616,
            2130968629,
            2130968669,
            2130968687,
            2130968688,
            2130968689,
            2130968690,
            2130968691,
            2130968697,
            2130968698,
            2130968713,
            2130968722,
            2130968771,
            2130968772,
            2130968773,
            2130968775,
            2130968776,
            2130968777,
            2130968778,
            2130968795,
            2130968797,
            2130968808,
            2130968834,
            2130968875,
            2130968876,
            2130968877,
            2130968882,
            2130968887,
            2130968904,
            2130968905,
            2130968908,
            2130968909,
            2130968910,
            2130969033,
            2130969052,
            2130969174,
            2130969175,
            2130969176,
            2130969177,
            2130969180,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969313,
            2130969314,
            2130969315,
            2130969334,
            2130969336,
            2130969347,
            2130969349,
            2130969350,
            2130969351,
            2130969368,
            2130969369,
            2130969370,
            2130969371,
            2130969399,
            2130969400,
            2130969442,
            2130969499,
            2130969501,
            2130969502,
            2130969503,
            2130969505,
            2130969506,
            2130969507,
            2130969508,
            2130969514,
            2130969515,
            2130969562,
            2130969563,
            2130969565,
            2130969566,
            2130969596,
            2130969605,
            2130969606,
            2130969607,
            2130969608,
            2130969609,
            2130969610,
            2130969611,
            2130969612,
            2130969613,
            2130969614
    };
    /**
     * Five high-band entries; the first two, 2130968965 and 2130968966, are consecutive.
     */
    public static final int[] attrIdsT = {
            2130968965,
            2130968966,
            2130969405,
            2130969412,
            2130969413
    };
    /**
     * Twelve high-band entries, indexes 0 to 11.
     */
    public static final int[] attrIdsU = {
            2130968637,
            2130968647,
            2130968648,
            2130968650,
            2130968651,
            2130968652,
            2130969035,
            2130969036,
            2130969232,
            2130969295,
            2130969594,
            2130969595
    };
    /**
     * Nine entries: one low-band value at index 0, then eight high-band ones.
     */
    public static final int[] attrIdsV = {
            16843065,
            2130969025,
            2130969055,
            2130969244,
            2130969380,
            2130969382,
            2130969574,
            2130969577,
            2130969579
    };
    /**
     * Twelve high-band entries. 2130969306, 2130969308 and 2130969309 also appear in attrIdsJ0,
     * attrIdsY and attrIdsUpperY...
     */
    public static final int[] attrIdsW = {
            2130968645,
            2130968911,
            2130968953,
            2130968954,
            2130968955,
            2130968956,
            2130968957,
            2130969028,
            2130969288,
            2130969306,
            2130969308,
            2130969309
    };
    public static final int[] attrIdsX = {
            16843072,
            2130969069
    };
    /**
     * 19 entries: three low-band values, then 16 high-band ones. Its four values 2130969306,
     * 2130969308, 2130969309 and 2130969312 equal the whole of attrIdsJ0.
     */
    public static final int[] attrIdsY = {
            16843039,
            16843040,
            16843840,
            2130968645,
            2130968659,
            2130968660,
            2130968661,
            2130968662,
            2130968663,
            2130968665,
            2130968666,
            2130968667,
            2130969013,
            2130969306,
            2130969308,
            2130969309,
            2130969312,
            2130969374,
            2130969377
    };
    /**
     * A single entry, length 1.
     */
    public static final int[] attrIdsZ = {
            2130968617
    };

    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsUpperA = {
            2130969346,
            2130969379
    };

    /**
     * Thirteen entries: two low-band values, then eleven high-band ones. 2130968825, 2130968826,
     * 2130968828, 2130968829 and 2130968831 also appear in attrIdsQ1, which also holds 2130968827
     * and 2130968830.
     */
    public static final int[] attrIdsUpperB = {
            16843071,
            16843072,
            2130968701,
            2130968702,
            2130968703,
            2130968705,
            2130968706,
            2130968707,
            2130968825,
            2130968826,
            2130968828,
            2130968829,
            2130968831
    };

    /**
     * Four entries: one low-band value, then the consecutive run 2130968710 to 2130968712.
     */
    public static final int[] attrIdsUpperC = {
            16843016,
            2130968710,
            2130968711,
            2130968712
    };
    /**
     * 42 entries (indexes 0 to 41): seven low-band values, then 35 high-band ones. It ends with
     * the pair 2130969374 and 2130969377, which make up all of attrIdsUpperK0.
     */
    public static final int[] attrIdsUpperD = {
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968716,
            2130968717,
            2130968720,
            2130968721,
            2130968723,
            2130968724,
            2130968725,
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968731,
            2130968732,
            2130968733,
            2130968738,
            2130968739,
            2130968740,
            2130968742,
            2130968751,
            2130968752,
            2130968753,
            2130968754,
            2130968755,
            2130968756,
            2130968757,
            2130968926,
            2130969026,
            2130969042,
            2130969046,
            2130969358,
            2130969374,
            2130969377,
            2130969384,
            2130969516,
            2130969526
    };

    /**
     * Seven high-band entries; 2130969372 and 2130969391 also appear in attrIdsUpperC0.
     */
    public static final int[] attrIdsUpperE = {
            2130968715,
            2130968734,
            2130968735,
            2130968736,
            2130969372,
            2130969390,
            2130969391
    };
    /**
     * Three high-band entries, indexes 0 to 2.
     */
    public static final int[] attrIdsUpperF = {
            2130969056,
            2130969058,
            2130969059
    };
    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsUpperG = {
            2130968747,
            2130968750
    };
    /**
     * Three entries; 2130969220 at index 1 is also the only entry of attrIdsI1.
     */
    public static final int[] attrIdsUpperH = {
            2130968748,
            2130969220,
            2130969373
    };
    /**
     * 23 high-band entries (indexes 0 to 22), including the consecutive run 2130968938 to
     * 2130968945.
     */
    public static final int[] attrIdsUpperI = {
            2130968762,
            2130968763,
            2130968764,
            2130968832,
            2130968938,
            2130968939,
            2130968940,
            2130968941,
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968952,
            2130969009,
            2130969236,
            2130969363,
            2130969365,
            2130969422,
            2130969547,
            2130969549,
            2130969550,
            2130969557,
            2130969561
    };

    /**
     * Two consecutive values, 2130969109 and 2130969110.
     */
    public static final int[] attrIdsUpperJ = {
            2130969109,
            2130969110
    };

    /**
     * Five entries; 16844359 at index 2 is the largest low-band value in the class.
     */
    public static final int[] attrIdsUpperK = {
            16843173,
            16843551,
            16844359,
            2130968618,
            2130969097
    };
    /**
     * Four entries: one low-band value, then three high-band ones.
     */
    public static final int[] attrIdsUpperL = {
            16843015,
            2130968692,
            2130968699,
            2130968700
    };

    /**
     * 109 entries (indexes 0 to 108). attrIdsUpperP holds all of them except 2130969597, plus
     * three more, giving 109 - 1 + 3 = 111. The long run from 2130969111 to 2130969161 skips
     * 2130969153, and attrIdsUpperN, attrIdsUpperP and attrIdsS0 skip it too.
     */
    public static final int[] attrIdsUpperM = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968621,
            2130968654,
            2130968655,
            2130968656,
            2130968709,
            2130968815,
            2130968891,
            2130968978,
            2130968979,
            2130968980,
            2130968981,
            2130968982,
            2130968983,
            2130968984,
            2130968985,
            2130968986,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968992,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130969111,
            2130969112,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969126,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969132,
            2130969133,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969279,
            2130969280,
            2130969321,
            2130969328,
            2130969583,
            2130969585,
            2130969597
    };

    /**
     * 90 entries (indexes 0 to 89): fourteen low-band values, then 76 high-band ones. It shares
     * the run 2130969111 to 2130969161 with attrIdsUpperM, and it ends with 2130969164, which
     * neither attrIdsUpperM nor attrIdsUpperP contains.
     */
    public static final int[] attrIdsUpperN = {
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843840,
            2130968654,
            2130968655,
            2130968656,
            2130968709,
            2130968812,
            2130968815,
            2130968978,
            2130968979,
            2130968980,
            2130968981,
            2130968982,
            2130968983,
            2130968984,
            2130968985,
            2130968986,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968992,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130969103,
            2130969111,
            2130969112,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969126,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969132,
            2130969133,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969164
    };
    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsUpperO = {
            2130968817,
            2130969332
    };
    /**
     * The third-largest array, with 111 entries (indexes 0 to 110). Compared with attrIdsUpperM it
     * adds 16843189, 16843190 and 2130968874, and drops 2130969597. The ascending order puts each
     * added value at its sorted position, so the indexes of every later entry move.
     */
    public static final int[] attrIdsUpperP = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968621,
            2130968654,
            2130968655,
            2130968656,
            2130968709,
            2130968815,
            2130968874,
            2130968891,
            2130968978,
            2130968979,
            2130968980,
            2130968981,
            2130968982,
            2130968983,
            2130968984,
            2130968985,
            2130968986,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968992,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130969111,
            2130969112,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969126,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969132,
            2130969133,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969279,
            2130969280,
            2130969321,
            2130969328,
            2130969583,
            2130969585
    };

    /**
     * The new int[]{...} form yields the same two-element array that the short {...} form would.
     */
    public static final int[] attrIdsUpperQ = new int[]{
            2130969096,
            2130969420
    };

    /**
     * Seven entries: 16842931, then six high-band values. 2130969153 at index 4 is the value
     * skipped by the long runs in attrIdsUpperM, attrIdsUpperN, attrIdsUpperP and attrIdsS0.
     */
    public static final int[] attrIdsUpperR = {
            16842931,
            2130969106,
            2130969107,
            2130969108,
            2130969153,
            2130969162,
            2130969163
    };

    /**
     * Nine high-band entries; 2130968856 to 2130968861 run consecutively at indexes 1 to 6.
     */
    public static final int[] attrIdsUpperS = {
            2130968628,
            2130968856,
            2130968857,
            2130968858,
            2130968859,
            2130968860,
            2130968861,
            2130968863,
            2130968864
    };
    /**
     * Nine high-band entries; 2130969037 to 2130969039 run consecutively at indexes 5 to 7.
     */
    public static final int[] attrIdsUpperT = {
            2130968881,
            2130968917,
            2130968934,
            2130969015,
            2130969016,
            2130969037,
            2130969038,
            2130969039,
            2130969406
    };
    /**
     * Eight high-band entries, indexes 0 to 7.
     */
    public static final int[] attrIdsUpperU = {
            2130968626,
            2130968627,
            2130968653,
            2130968770,
            2130968896,
            2130969012,
            2130969398,
            2130969529
    };

    /**
     * A single entry, 2130968911, which also appears in attrIdsA, attrIdsK, attrIdsW,
     * attrIdsUpperW, attrIdsUpperY, attrIdsUpperB0, attrIdsA1, attrIdsC1 and attrIdsU1.
     */
    public static final int[] attrIdsUpperV = new int[]{
            2130968911
    };
    /**
     * Six high-band entries, with 2130968911 at index 1.
     */
    public static final int[] attrIdsUpperW = {
            2130968761,
            2130968911,
            2130968946,
            2130969026,
            2130969384,
            2130969388
    };
    /**
     * Two consecutive values; the first, 2130968657, is the only entry of attrIdsUpperZ.
     */
    public static final int[] attrIdsUpperX = {
            2130968657,
            2130968658
    };
    /**
     * 17 entries: one low-band value at index 0, then 16 high-band ones, ending with 2130969591.
     */
    public static final int[] attrIdsUpperY = {
            16842766,
            2130968645,
            2130968646,
            2130968668,
            2130968911,
            2130968926,
            2130968958,
            2130968959,
            2130969026,
            2130969040,
            2130969235,
            2130969341,
            2130969358,
            2130969374,
            2130969377,
            2130969384,
            2130969591
    };
    /**
     * The trailing comma after the last value is legal in a Java array initializer and adds no
     * element, so length is 1.
     */
    public static final int[] attrIdsUpperZ = {
            2130968657,
    };

    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsA0 = {
            2130969086,
            2130969172
    };
    /**
     * Seven consecutive values, 2130968999 to 2130969005, so the value at index i is 2130968999 +
     * i.
     */
    public static final int[] attrIdsB0 = {
            2130968999,
            2130969000,
            2130969001,
            2130969002,
            2130969003,
            2130969004,
            2130969005
    };
    /**
     * Ten entries: five low-band values, then five high-band ones, from 2130968997 to 2130969590.
     */
    public static final int[] attrIdsC0 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968997,
            2130969006,
            2130969007,
            2130969008,
            2130969590
    };
    /**
     * Ends with a trailing comma, which adds no element, so length is 3.
     */
    public static final int[] attrIdsD0 = {
            16843017,
            16843264,
            2130969010,
    };
    /**
     * Three low-band entries; removing 16842960 leaves exactly attrIdsF0.
     */
    public static final int[] attrIdsE0 = {
            16842755,
            16842960,
            16842961
    };
    /**
     * Two entries, both found in attrIdsE0, but at indexes 0 and 1 here instead of 0 and 2.
     */
    public static final int[] attrIdsF0 = {
            16842755,
            16842961
    };
    /**
     * Twelve low-band entries; the last four, 16844048 to 16844051, are consecutive.
     */
    public static final int[] attrIdsG0 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    /**
     * Two low-band entries; 16843173 also appears in attrIdsUpperK and attrIdsUpperZ0.
     */
    public static final int[] attrIdsH0 = {
            16843173,
            16844052
    };
    /**
     * Nine high-band entries; 2130969359 to 2130969361 run consecutively.
     */
    public static final int[] attrIdsI0 = {
            2130968620,
            2130968686,
            2130968833,
            2130968853,
            2130969304,
            2130969359,
            2130969360,
            2130969361,
            2130969599
    };
    /**
     * Four high-band entries, all of which also appear in attrIdsY.
     */
    public static final int[] attrIdsJ0 = {
            2130969306,
            2130969308,
            2130969309,
            2130969312
    };
    /**
     * 18 entries: twelve low-band values, starting with the full run 16843551 to 16843560, then
     * six high-band ones.
     */
    public static final int[] attrIdsK0 = {
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968855,
            2130969011,
            2130969279,
            2130969281,
            2130969583,
            2130969585
    };
    /**
     * 20 entries. Its first 16 match attrIdsQ0 entry for entry; after that this array has
     * 2130969601 to 2130969604, while attrIdsQ0 has 2130969600 to 2130969603. Its low-band run
     * lacks 16843552 and 16843553, which attrIdsK0 has.
     */
    public static final int[] attrIdsL0 = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968855,
            2130969011,
            2130969279,
            2130969281,
            2130969583,
            2130969585,
            2130969601,
            2130969602,
            2130969603,
            2130969604
    };
    /**
     * Empty, length 0.
     */
    public static final int[] attrIdsM0 = {};
    /**
     * Empty, length 0.
     */
    public static final int[] attrIdsN0 = {};
    /**
     * Empty, length 0; like the other four empty arrays, a distinct object.
     */
    public static final int[] attrIdsO0 = {};
    /**
     * Twelve high-band entries; 2130969323 to 2130969326 run consecutively.
     */
    public static final int[] attrIdsP0 = {
            2130968855,
            2130968891,
            2130969011,
            2130969094,
            2130969281,
            2130969321,
            2130969323,
            2130969324,
            2130969325,
            2130969326,
            2130969392,
            2130969583
    };
    /**
     * 20 entries. It matches attrIdsL0 up to index 15, then has 2130969600 to 2130969603 where
     * attrIdsL0 has 2130969601 to 2130969604.
     */
    public static final int[] attrIdsQ0 = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968855,
            2130969011,
            2130969279,
            2130969281,
            2130969583,
            2130969585,
            2130969600,
            2130969601,
            2130969602,
            2130969603
    };
    /**
     * Ten high-band entries, ending with the run 2130969587 to 2130969589.
     */
    public static final int[] attrIdsR0 = {
            2130969011,
            2130969281,
            2130969282,
            2130969283,
            2130969297,
            2130969299,
            2130969300,
            2130969587,
            2130969588,
            2130969589
    };
    /**
     * 67 entries (indexes 0 to 66): nine low-band values, then 58 high-band ones. Its run from
     * 2130969111 to 2130969161 skips 2130969142 and 2130969153, so positions past those points do
     * not match attrIdsUpperM.
     */
    public static final int[] attrIdsS0 = {
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130968654,
            2130968655,
            2130968656,
            2130968709,
            2130968815,
            2130969111,
            2130969112,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969125,
            2130969126,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969132,
            2130969133,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969233,
            2130969238,
            2130969243,
            2130969247
    };
    /**
     * Nine entries: five low-band values, then four high-band ones.
     */
    public static final int[] attrIdsT0 = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968879,
            2130968885,
            2130969240,
            2130969383
    };
    /**
     * Four low-band entries, opening with 16842931, the only entry of attrIdsB.
     */
    public static final int[] attrIdsU0 = {
            16842931,
            16842996,
            16842997,
            16843137
    };
    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsV0 = {
            2130969053,
            2130969057
    };
    /**
     * Two consecutive low-band values, 16843436 and 16843437.
     */
    public static final int[] attrIdsW0 = {
            16843436,
            16843437
    };
    /**
     * Three high-band entries, the last two consecutive.
     */
    public static final int[] attrIdsX0 = {
            2130968743,
            2130969050,
            2130969051
    };
    /**
     * Four consecutive values, 2130968638 to 2130968641.
     */
    public static final int[] attrIdsY0 = {
            2130968638,
            2130968639,
            2130968640,
            2130968641
    };
    /**
     * Six consecutive values, 2130969192 to 2130969197.
     */
    public static final int[] attrIdsZ0 = {
            2130969192,
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969197
    };

    /**
     * A single low-band entry, which also appears in attrIdsO1.
     */
    public static final int[] attrIdsUpperA0 = {
            16843296
    };
    /**
     * 21 entries: six low-band values, then 15 high-band ones. The low run 16843191 to 16843194
     * also opens attrIdsUpperE0, and 2130968841 is the value missing from attrIdsP1's run.
     */
    public static final int[] attrIdsUpperB0 = {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968645,
            2130968646,
            2130968841,
            2130968911,
            2130969041,
            2130969043,
            2130969044,
            2130969045,
            2130969047,
            2130969048,
            2130969358,
            2130969374,
            2130969377,
            2130969423,
            2130969424
    };

    /**
     * Three high-band entries; the last two also appear in attrIdsUpperE.
     */
    public static final int[] attrIdsUpperC0 = {
            2130968714,
            2130969372,
            2130969391
    };

    /**
     * Uses new int[] with a trailing comma, which adds no element, so length is 10. 2130969617 at
     * index 9 is the largest value in the class.
     */
    public static final int[] attrIdsUpperD0 = new int[]{
            16843277,
            2130968865,
            2130968866,
            2130968867,
            2130968868,
            2130969294,
            2130969348,
            2130969615,
            2130969616,
            2130969617,
    };

    /**
     * Ten entries: the four consecutive low-band values 16843191 to 16843194, then six high-band
     * ones.
     */
    public static final int[] attrIdsUpperE0 = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130969067,
            2130969079,
            2130969080,
            2130969087,
            2130969088,
            2130969092
    };

    /**
     * Twelve entries: one low-band value, then eleven high-band ones, ending with the same five
     * values that close attrIdsUpperB0.
     */
    public static final int[] attrIdsUpperF0 = {
            16843237,
            2130968704,
            2130968716,
            2130968718,
            2130968719,
            2130968720,
            2130969358,
            2130969374,
            2130969377,
            2130969417,
            2130969423,
            2130969424
    };

    /**
     * The trailing comma adds no element, so length is 2. The contents match attrIdsUpperJ0, but
     * it is a separate array object.
     */
    public static final int[] attrIdsUpperG0 = {
            2130968699,
            2130969592,
    };
    /**
     * Four high-band entries, indexes 0 to 3.
     */
    public static final int[] attrIdsUpperH0 = {
            2130968880,
            2130968883,
            2130968884,
            2130968886
    };
    /**
     * Ten consecutive values, 2130969248 to 2130969257; the trailing comma adds no element.
     * attrIdsUpperS0 continues the sequence from 2130969258.
     */
    public static final int[] attrIdsUpperI0 = {
            2130969248,
            2130969249,
            2130969250,
            2130969251,
            2130969252,
            2130969253,
            2130969254,
            2130969255,
            2130969256,
            2130969257,
    };
    /**
     * Same two values as attrIdsUpperG0, in a distinct array; its second value is the only entry
     * of attrIdsUpperB1.
     */
    public static final int[] attrIdsUpperJ0 = {
            2130968699,
            2130969592
    };
    /**
     * The trailing comma adds no element, so length is 2. The pair also appears in attrIdsY,
     * attrIdsUpperD, attrIdsUpperY, attrIdsUpperB0, attrIdsUpperF0, attrIdsC1, attrIdsQ1 and
     * attrIdsUpperG1.
     */
    public static final int[] attrIdsUpperK0 = {
            2130969374,
            2130969377,
    };
    /**
     * Length 3 despite the trailing comma. It shares its last two values with attrIdsUpperM0 but
     * differs at index 0.
     */
    public static final int[] attrIdsUpperL0 = {
            16843958,
            16844159,
            2130969171,
    };
    /**
     * Length 3 despite the trailing comma; 16842804 at index 0 is the value that differs from
     * attrIdsUpperL0.
     */
    public static final int[] attrIdsUpperM0 = {
            16842804,
            16844159,
            2130969171,
    };
    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsUpperN0 = {
            2130968749,
            2130969095
    };
    /**
     * Three high-band entries, indexes 0 to 2.
     */
    public static final int[] attrIdsUpperO0 = {
            2130969288,
            2130969432,
            2130969548
    };
    /**
     * Six low-band entries. The first five also appear in attrIdsUpperQ0, but 16843232 does not.
     */
    public static final int[] attrIdsUpperP0 = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };
    /**
     * 23 entries: thirteen low-band values, then ten high-band ones, among them 2130968589, which
     * attrIdsS skips.
     */
    public static final int[] attrIdsUpperQ0 = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968589,
            2130968609,
            2130968611,
            2130968619,
            2130968818,
            2130969047,
            2130969048,
            2130969296,
            2130969381,
            2130969568
    };
    /**
     * Nine entries: seven low-band values, of which 16843052 to 16843057 are consecutive, then two
     * high-band ones.
     */
    public static final int[] attrIdsUpperR0 = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969340,
            2130969425
    };
    /**
     * Six consecutive values, 2130969258 to 2130969263, picking up right after attrIdsUpperI0's
     * last value; the trailing comma adds no element.
     */
    public static final int[] attrIdsUpperS0 = {
            2130969258,
            2130969259,
            2130969260,
            2130969261,
            2130969262,
            2130969263,
    };
    /**
     * Length 2; the trailing comma adds no element.
     */
    public static final int[] attrIdsUpperT0 = {
            2130969234,
            2130969239,
    };
    /**
     * Six high-band entries, indexes 0 to 5.
     */
    public static final int[] attrIdsUpperU0 = {
            2130968621,
            2130968891,
            2130969278,
            2130969280,
            2130969321,
            2130969583
    };
    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsUpperV0 = {
            2130969298,
            2130969301
    };
    /**
     * Six high-band entries, indexes 0 to 5.
     */
    public static final int[] attrIdsUpperW0 = {
            2130968624,
            2130968854,
            2130969103,
            2130969264,
            2130969279,
            2130969385
    };
    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsUpperX0 = {
            2130968869,
            2130969104
    };
    /**
     * Three consecutive values, 2130969473 to 2130969475.
     */
    public static final int[] attrIdsUpperY0 = {
            2130969473,
            2130969474,
            2130969475
    };
    /**
     * Five entries: three low-band values, then two high-band ones.
     */
    public static final int[] attrIdsUpperZ0 = {
            16843093,
            16843097,
            16843173,
            2130969191,
            2130969374
    };

    /**
     * 14 high-band entries, with 2130968911 at index 1.
     */
    public static final int[] attrIdsA1 = {
            2130968645,
            2130968911,
            2130969065,
            2130969066,
            2130969071,
            2130969072,
            2130969076,
            2130969077,
            2130969078,
            2130969090,
            2130969091,
            2130969092,
            2130969100,
            2130969241
    };

    /**
     * Three high-band entries, indexes 0 to 2.
     */
    public static final int[] attrIdsB1 = {
            2130969019,
            2130969074,
            2130969242
    };
    /**
     * 34 entries (indexes 0 to 33): four low-band values, then 30 high-band ones, including the
     * run 2130969079 to 2130969085.
     */
    public static final int[] attrIdsC1 = {
            16842931,
            16842964,
            16842973,
            16843039,
            2130968671,
            2130968883,
            2130968884,
            2130968902,
            2130968911,
            2130969019,
            2130969066,
            2130969068,
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969079,
            2130969080,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969085,
            2130969089,
            2130969092,
            2130969093,
            2130969241,
            2130969374,
            2130969377,
            2130969426,
            2130969427,
            2130969428,
            2130969429,
            2130969569
    };

    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsD1 = {
            2130968746,
            2130969472
    };

    /**
     * Twelve high-band entries, opening and closing with three-value consecutive runs.
     */
    public static final int[] attrIdsE1 = {
            2130968888,
            2130968889,
            2130968890,
            2130969170,
            2130969229,
            2130969237,
            2130969284,
            2130969292,
            2130969302,
            2130969570,
            2130969571,
            2130969572
    };
    /**
     * Three entries: two low-band values, then one high-band value.
     */
    public static final int[] attrIdsF1 = {
            16843126,
            16843465,
            2130969303
    };
    /**
     * A single high-band entry, length 1.
     */
    public static final int[] attrIdsG1 = {
            2130969414
    };
    /**
     * Five entries: two low-band values, then three high-band ones, ending with 2130969597, the
     * value attrIdsUpperP lacks.
     */
    public static final int[] attrIdsH1 = {
            16842972,
            16843551,
            2130969142,
            2130969279,
            2130969597
    };
    /**
     * A single entry, also found in attrIdsUpperH.
     */
    public static final int[] attrIdsI1 = {
            2130969220
    };

    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsJ1 = {
            2130969245,
            2130969593
    };

    /**
     * Two high-band entries, indexes 0 and 1.
     */
    public static final int[] attrIdsK1 = {
            2130969305,
            2130969311
    };

    /**
     * Twelve entries: three low-band values, then nine high-band ones, including the run
     * 2130968960 to 2130968964.
     */
    public static final int[] attrIdsL1 = {
            16842948,
            16842987,
            16842993,
            2130968960,
            2130968961,
            2130968962,
            2130968963,
            2130968964,
            2130969105,
            2130969357,
            2130969397,
            2130969403
    };
    /**
     * A single high-band entry, length 1.
     */
    public static final int[] attrIdsM1 = {
            2130969061
    };
    /**
     * A single high-band entry, length 1.
     */
    public static final int[] attrIdsN1 = {
            2130968664
    };
    /**
     * 17 entries: four low-band values, then 13 high-band ones.
     */
    public static final int[] attrIdsO1 = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968751,
            2130968811,
            2130968870,
            2130969014,
            2130969049,
            2130969102,
            2130969344,
            2130969345,
            2130969366,
            2130969367,
            2130969430,
            2130969439,
            2130969598
    };

    /**
     * Ten high-band entries: 2130968836 to 2130968840, then 2130968842 to 2130968846. The skipped
     * 2130968841 appears in attrIdsUpperB0.
     */
    public static final int[] attrIdsP1 = {
            2130968836,
            2130968837,
            2130968838,
            2130968839,
            2130968840,
            2130968842,
            2130968843,
            2130968844,
            2130968845,
            2130968846
    };

    /**
     * Eleven high-band entries: the full run 2130968825 to 2130968831, then four values that also
     * close attrIdsUpperB0.
     */
    public static final int[] attrIdsQ1 = {
            2130968825,
            2130968826,
            2130968827,
            2130968828,
            2130968829,
            2130968830,
            2130968831,
            2130969374,
            2130969377,
            2130969423,
            2130969424
    };

    /**
     * Three high-band entries, indexes 0 to 2.
     */
    public static final int[] attrIdsR1 = {
            2130968696,
            2130968801,
            2130969362
    };

    /**
     * 22 entries: five low-band values, then 17 high-band ones.
     */
    public static final int[] attrIdsS1 = {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130969017,
            2130969018,
            2130969098,
            2130969099,
            2130969530,
            2130969531,
            2130969532,
            2130969533,
            2130969534,
            2130969538,
            2130969539,
            2130969540,
            2130969544,
            2130969574,
            2130969575,
            2130969576,
            2130969578
    };

    /**
     * Three consecutive values, 2130969394 to 2130969396.
     */
    public static final int[] attrIdsT1 = {
            2130969394,
            2130969395,
            2130969396
    };
    /**
     * Eight entries: one low-band value, then seven high-band ones.
     */
    public static final int[] attrIdsU1 = {
            16843039,
            2130968610,
            2130968622,
            2130968642,
            2130968645,
            2130968646,
            2130968911,
            2130969230
    };
    /**
     * Five entries: four low-band values, then one high-band value.
     */
    public static final int[] attrIdsV1 = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969335
    };
    /**
     * Two entries; 2130968816 also opens attrIdsUpperM1.
     */
    public static final int[] attrIdsW1 = {
            16842960,
            2130968816
    };
    /**
     * Same six values as attrIdsH, in a separate array, so a change to one is not seen through the
     * other.
     */
    public static final int[] attrIdsX1 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * A single entry; the same value appears in attrIdsI and attrIdsJ.
     */
    public static final int[] attrIdsY1 = {
            16843161
    };
    /**
     * A single high-band entry, length 1.
     */
    public static final int[] attrIdsZ1 = {
            2130968871
    };
    /**
     * 14 entries: three low-band values, then eleven high-band ones.
     */
    public static final int[] attrIdsUpperA1 = {
            16843044,
            16843045,
            16843074,
            2130969386,
            2130969401,
            2130969440,
            2130969441,
            2130969443,
            2130969535,
            2130969536,
            2130969537,
            2130969573,
            2130969580,
            2130969581
    };
    /**
     * A single entry; it matches index 1 of attrIdsUpperG0 and attrIdsUpperJ0.
     */
    public static final int[] attrIdsUpperB1 = {
            2130969592
    };
    /**
     * Three low-band entries, indexes 0 to 2.
     */
    public static final int[] attrIdsUpperC1 = {
            16842754,
            16842994,
            16843087
    };
    /**
     * 26 high-band entries: the consecutive run 2130969444 to 2130969465, then 2130969467 and
     * 2130969469 to 2130969471. 2130969466 and 2130969468 are absent.
     */
    public static final int[] attrIdsUpperD1 = {
            2130969444,
            2130969445,
            2130969446,
            2130969447,
            2130969448,
            2130969449,
            2130969450,
            2130969451,
            2130969452,
            2130969453,
            2130969454,
            2130969455,
            2130969456,
            2130969457,
            2130969458,
            2130969459,
            2130969460,
            2130969461,
            2130969462,
            2130969463,
            2130969464,
            2130969465,
            2130969467,
            2130969469,
            2130969470,
            2130969471
    };

    /**
     * 16 entries: twelve low-band values, then four high-band ones.
     */
    public static final int[] attrIdsUpperE1 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130968998,
            2130969007,
            2130969476,
            2130969525
    };

    /**
     * A single high-band entry, length 1.
     */
    public static final int[] attrIdsUpperF1 = {
            2130969520
    };
    /**
     * 65 entries (indexes 0 to 64): five low-band values, then 60 high-band ones, grouped in short
     * consecutive runs such as 2130968675 to 2130968685.
     */
    public static final int[] attrIdsUpperG1 = {
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            2130968675,
            2130968676,
            2130968677,
            2130968678,
            2130968679,
            2130968680,
            2130968681,
            2130968682,
            2130968683,
            2130968684,
            2130968685,
            2130968847,
            2130968848,
            2130968849,
            2130968850,
            2130968851,
            2130968852,
            2130968918,
            2130968919,
            2130968920,
            2130968921,
            2130968922,
            2130968923,
            2130968927,
            2130968928,
            2130968929,
            2130968930,
            2130968931,
            2130968932,
            2130968933,
            2130968937,
            2130969021,
            2130969022,
            2130969023,
            2130969024,
            2130969029,
            2130969030,
            2130969031,
            2130969032,
            2130969316,
            2130969317,
            2130969318,
            2130969319,
            2130969320,
            2130969329,
            2130969330,
            2130969331,
            2130969337,
            2130969338,
            2130969339,
            2130969374,
            2130969377,
            2130969407,
            2130969408,
            2130969409,
            2130969410,
            2130969411,
            2130969436,
            2130969437,
            2130969438
    };

    /**
     * Three entries: 16842804, then two consecutive high-band values.
     */
    public static final int[] attrIdsUpperH1 = {
            16842804,
            2130968924,
            2130968925
    };
    /**
     * 30 entries: two low-band values, then 28 high-band ones. It contains the run 2130968819 to
     * 2130968824 that attrIdsA also has.
     */
    public static final int[] attrIdsUpperI1 = {
            16842927,
            16843072,
            2130968693,
            2130968759,
            2130968760,
            2130968819,
            2130968820,
            2130968821,
            2130968822,
            2130968823,
            2130968824,
            2130969189,
            2130969190,
            2130969231,
            2130969241,
            2130969286,
            2130969287,
            2130969335,
            2130969431,
            2130969433,
            2130969434,
            2130969547,
            2130969551,
            2130969552,
            2130969553,
            2130969554,
            2130969555,
            2130969556,
            2130969558,
            2130969559
    };
    /**
     * Eight entries: seven low-band values, then 2130968645 at index 7.
     */
    public static final int[] attrIdsUpperJ1 = {
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968645
    };

    /**
     * Eleven low-band entries, matching attrIdsK0's low-band part without 16843551.
     */
    public static final int[] attrIdsUpperK1 = {
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840
    };
    /**
     * Eleven entries: one low-band value, then ten high-band ones.
     */
    public static final int[] attrIdsUpperL1 = {
            16842960,
            2130968635,
            2130968813,
            2130968814,
            2130968906,
            2130969104,
            2130969276,
            2130969321,
            2130969404,
            2130969582,
            2130969584
    };
    /**
     * Five entries: 2130968816, then the run 2130969353 to 2130969356.
     */
    public static final int[] attrIdsUpperM1 = {
            2130968816,
            2130969353,
            2130969354,
            2130969355,
            2130969356
    };
    /**
     * Five entries; 16842752 at index 0 is the smallest value in the class.
     */
    public static final int[] attrIdsUpperN1 = {
            16842752,
            16842970,
            2130969307,
            2130969310,
            2130969527
    };
    /**
     * Three entries: one low-band value, then two consecutive high-band ones.
     */
    public static final int[] attrIdsUpperO1 = {
            16842964,
            2130968645,
            2130968646
    };

    /**
     * Uses new int[] with a trailing comma, which adds no element, so length is 1.
     */
    public static final int[] attrIdsUpperP1 = new int[]{
            16842948,
    };

    /**
     * Three low-band entries; the last two, 16842994 and 16842995, are consecutive.
     */
    public static final int[] attrIdsUpperQ1 = {
            16842960,
            16842994,
            16842995
    };
}

/*
 * Holds fixed tables of integer ids, one public array per field, with no methods and no state
 * besides these constants. Each array is built once when the class initializes, and readers then
 * take ids from it by index. Within every array the ids are strictly ascending, so no id repeats
 * inside one array, though the same id often appears in several arrays at different indices. The
 * values fall in two bands, one near 16.84 million and one near 2.13 billion, and because of the
 * ascending order any ids from the smaller band come first. The final modifier fixes only each
 * field's reference, so every reader shares the same array and a write to one element is seen by
 * all of them.
 */
package ua.in.citybus;

/**
 * Arrays of attribute resource ids used for styled attribute lookups.
 */
public final class StyleableAttrs {

    /**
     * Holds 29 ids, so valid indices run from 0 to 28. For example, index 12 holds 2130968849, an
     * id that attrIdsL, attrIdsV and attrIdsW also contain, among others.
     */
    public static final int[] attrIdsA = {
            2130968636,
            2130968643,
            2130968644,
            2130968779,
            2130968780,
            2130968781,
            2130968782,
            2130968783,
            2130968784,
            2130968810,
            2130968827,
            2130968828,
            2130968849,
            2130968915,
            2130968921,
            2130968927,
            2130968928,
            2130968930,
            2130968943,
            2130968958,
            2130969064,
            2130969104,
            2130969127,
            2130969142,
            2130969143,
            2130969217,
            2130969220,
            2130969299,
            2130969309,
    };

    /**
     * Single-entry array, so index 0 is its only valid position. The same id also opens
     * attrIdsLUpper and attrIdsF0Upper.
     */
    public static final int[] attrIdsB = { 16842931 };

    /**
     * Single id that also appears inside attrIdsZ, attrIdsHUpper and attrIdsJUpper.
     */
    public static final int[] attrIdsC = { 16843071 };

    /**
     * Empty array with length 0. Any indexed read throws ArrayIndexOutOfBoundsException, and a
     * loop over it runs zero times.
     */
    public static final int[] attrIdsD = {};

    /**
     * Six ids, five of which (all but 2130968746) are also in attrIdsA, but at other positions.
     * For example, 2130968915 is index 3 here and index 13 in attrIdsA.
     */
    public static final int[] attrIdsE = {
            2130968636,
            2130968643,
            2130968746,
            2130968915,
            2130969220,
            2130969309,
    };

    /**
     * Two ids, read at index 0 and index 1.
     */
    public static final int[] attrIdsF = {
            2130968872,
            2130968944,
    };

    /**
     * Three consecutive ids, so index i holds 2130968611 + i for i from 0 to 2.
     */
    public static final int[] attrIdsG = {
            2130968611,
            2130968612,
            2130968613,
    };

    /**
     * Eight ids: one from the smaller band first, then seven larger ones, which keeps the
     * ascending order.
     */
    public static final int[] attrIdsH = {
            16842994,
            2130968686,
            2130968687,
            2130969052,
            2130969053,
            2130969100,
            2130969183,
            2130969185,
    };

    /**
     * Six ids identical, element for element, to attrIdsV0. The two fields are separate arrays, so
     * a write to one does not change the other.
     */
    public static final int[] attrIdsI = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533,
    };

    /**
     * Two ids. The second, 16843161, is shared with attrIdsK and is the whole of attrIdsW0.
     */
    public static final int[] attrIdsJ = {
            16842960,
            16843161,
    };

    /**
     * Four ids beginning with 16843161, the id that closes attrIdsJ. It is index 1 there and index
     * 0 here.
     */
    public static final int[] attrIdsK = {
            16843161,
            16843849,
            16843850,
            16843851,
    };

    /**
     * Eight ids, three from the smaller band before five larger ones. Its 2130968849 at index 3 is
     * the id held at index 12 of attrIdsA.
     */
    public static final int[] attrIdsL = {
            16842964,
            16843919,
            16844096,
            2130968849,
            2130968873,
            2130969044,
            2130969045,
            2130969210,
    };

    /**
     * Four ids from a run that skips 2130969206. That skipped value is listed in attrIdsR0Upper.
     */
    public static final int[] attrIdsM = {
            2130969204,
            2130969205,
            2130969207,
            2130969208,
    };

    /**
     * Two consecutive ids, so index 1 holds the index 0 value plus one.
     */
    public static final int[] attrIdsN = {
            2130969042,
            2130969043,
    };

    /**
     * Four ids: one from the smaller band, then three larger ones, of which the last two are
     * consecutive.
     */
    public static final int[] attrIdsO = {
            16843033,
            2130969196,
            2130969297,
            2130969298,
    };

    /**
     * Four ids. The last three are consecutive and fill indices 1 to 3.
     */
    public static final int[] attrIdsP = {
            16843074,
            2130969294,
            2130969295,
            2130969296,
    };

    /**
     * Seven ids, all from the smaller band. The first, 16842804, also opens attrIdsR,
     * attrIdsBUpper, attrIdsW0Upper and attrIdsF1.
     */
    public static final int[] attrIdsQ = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667,
    };

    /**
     * Holds 21 ids. 2130968898, 2130968906, 2130969259 and 2130969286 close attrIdsD1 at indices
     * 12 to 15, but here they sit at indices 15, 16, 19 and 20, because other ids fall between
     * them.
     */
    public static final int[] attrIdsR = {
            16842804,
            2130968631,
            2130968632,
            2130968633,
            2130968634,
            2130968635,
            2130968832,
            2130968833,
            2130968834,
            2130968835,
            2130968837,
            2130968838,
            2130968839,
            2130968840,
            2130968895,
            2130968898,
            2130968906,
            2130968977,
            2130969046,
            2130969259,
            2130969286,
    };

    /**
     * The largest array in the class, with 126 ids, so indices run from 0 to 125. Because the ids
     * are strictly ascending, java.util.Arrays.binarySearch works on it. A search for 2130969168
     * returns a non-negative index; a search for the skipped value 2130968589 returns a negative
     * one.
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
            2130968610,
            2130968615,
            2130968616,
            2130968617,
            2130968618,
            2130968630,
            2130968664,
            2130968679,
            2130968680,
            2130968681,
            2130968682,
            2130968683,
            2130968689,
            2130968690,
            2130968710,
            2130968717,
            2130968752,
            2130968753,
            2130968754,
            2130968755,
            2130968756,
            2130968757,
            2130968758,
            2130968765,
            2130968766,
            2130968773,
            2130968791,
            2130968818,
            2130968823,
            2130968824,
            2130968829,
            2130968831,
            2130968842,
            2130968843,
            2130968845,
            2130968846,
            2130968848,
            2130968927,
            2130968942,
            2130969048,
            2130969049,
            2130969050,
            2130969051,
            2130969054,
            2130969055,
            2130969056,
            2130969057,
            2130969058,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969116,
            2130969117,
            2130969118,
            2130969126,
            2130969128,
            2130969146,
            2130969148,
            2130969149,
            2130969150,
            2130969163,
            2130969166,
            2130969168,
            2130969169,
            2130969193,
            2130969194,
            2130969229,
            2130969270,
            2130969272,
            2130969273,
            2130969274,
            2130969276,
            2130969277,
            2130969278,
            2130969279,
            2130969282,
            2130969283,
            2130969311,
            2130969312,
            2130969313,
            2130969314,
            2130969336,
            2130969339,
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969347,
            2130969348,
    };

    /**
     * Two ids. The larger one, 2130969168, is also an entry of attrIdsS.
     */
    public static final int[] attrIdsT = {
            16843534,
            2130969168,
    };

    /**
     * Five ids, none of them shared with attrIdsV or attrIdsW, which follow.
     */
    public static final int[] attrIdsU = {
            2130968637,
            2130968647,
            2130968649,
            2130969090,
            2130969107,
    };

    /**
     * Eight ids whose first two, 2130968645 and 2130968849, are also the first two of attrIdsW.
     * Indices 0 and 1 therefore read the same ids in both arrays, while later indices differ.
     */
    public static final int[] attrIdsV = {
            2130968645,
            2130968849,
            2130968883,
            2130968884,
            2130968885,
            2130968886,
            2130968887,
            2130968922,
    };

    /**
     * Twelve ids opening with the pair it shares with attrIdsV. Its 2130968950 is index 2 here but
     * index 5 in attrIdsB0, so indices are not interchangeable between the two.
     */
    public static final int[] attrIdsW = {
            2130968645,
            2130968849,
            2130968950,
            2130968953,
            2130968955,
            2130968956,
            2130968959,
            2130968971,
            2130968972,
            2130968973,
            2130968976,
            2130969096,
    };

    /**
     * Eleven ids ending in 2130969170 and 2130969173. That pair also forms the whole of
     * attrIdsU0Upper.
     */
    public static final int[] attrIdsX = {
            16843840,
            2130968645,
            2130968655,
            2130968656,
            2130968657,
            2130968658,
            2130968660,
            2130968661,
            2130968662,
            2130969170,
            2130969173,
    };

    /**
     * Single id, so index 0 only.
     */
    public static final int[] attrIdsY = { 2130968622 };

    /**
     * Thirteen ids: the pair 16843071 and 16843072, then 2130968700 to 2130968706 with 2130968703
     * skipped, then 2130968785 to 2130968789.
     */
    public static final int[] attrIdsZ = {
            16843071,
            16843072,
            2130968700,
            2130968701,
            2130968702,
            2130968704,
            2130968705,
            2130968706,
            2130968785,
            2130968786,
            2130968787,
            2130968788,
            2130968789,
    };

    /**
     * Six ids, each of which also appears in attrIdsZ0 and attrIdsA1, which hold four more. Index
     * 3 here is 2130968826, but in attrIdsZ0 that id is index 5.
     */
    public static final int[] attrIdsAUpper = {
            16843247,
            16843248,
            16843249,
            2130968826,
            2130969223,
            2130969224,
    };

    /**
     * Forty ids, six from the smaller band and then 34 larger ones. The run starting at 2130968713
     * skips 2130968715 and 2130968717.
     */
    public static final int[] attrIdsBUpper = {
            16842804,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968713,
            2130968714,
            2130968716,
            2130968718,
            2130968719,
            2130968720,
            2130968722,
            2130968723,
            2130968724,
            2130968725,
            2130968726,
            2130968727,
            2130968728,
            2130968733,
            2130968734,
            2130968735,
            2130968737,
            2130968739,
            2130968740,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968863,
            2130968920,
            2130968931,
            2130968936,
            2130969153,
            2130969170,
            2130969173,
            2130969179,
            2130969284,
            2130969287,
    };

    /**
     * Six ids. 2130969188 at index 5 is also index 1 of attrIdsO0Upper.
     */
    public static final int[] attrIdsCUpper = {
            2130968712,
            2130968729,
            2130968730,
            2130968731,
            2130969186,
            2130969188,
    };

    /**
     * Sixteen ids, including the consecutive run 2130968874 to 2130968880 at indices 3 to 9.
     */
    public static final int[] attrIdsDUpper = {
            2130968749,
            2130968750,
            2130968790,
            2130968874,
            2130968875,
            2130968876,
            2130968877,
            2130968878,
            2130968879,
            2130968880,
            2130969158,
            2130969160,
            2130969211,
            2130969299,
            2130969300,
            2130969310,
    };

    /**
     * Two consecutive ids, just below the 2130968989 that begins the long run in attrIdsHUpper.
     */
    public static final int[] attrIdsEUpper = {
            2130968987,
            2130968988,
    };

    /**
     * Three ids. 16843173 at index 0 also opens attrIdsC0Upper.
     */
    public static final int[] attrIdsFUpper = {
            16843173,
            16843551,
            2130968623,
    };

    /**
     * Four ids. 2130968691 at index 2 is also index 0 of attrIdsS0Upper.
     */
    public static final int[] attrIdsGUpper = {
            16843015,
            2130968684,
            2130968691,
            2130968692,
    };

    /**
     * Sixty ids: ten before 2130968989, a run from there to 2130969029, then 2130969031 to
     * 2130969038, and finally 2130969041. The skipped values 2130969030, 2130969039 and 2130969040
     * appear in attrIdsLUpper. 2130968989 is index 10 here but index 31 in attrIdsJUpper, so an
     * index taken from one array cannot be reused on the other.
     */
    public static final int[] attrIdsHUpper = {
            16842948,
            16843039,
            16843040,
            16843071,
            16843072,
            2130968651,
            2130968652,
            2130968708,
            2130968775,
            2130968776,
            2130968989,
            2130968990,
            2130968991,
            2130968992,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130968997,
            2130968998,
            2130968999,
            2130969000,
            2130969001,
            2130969002,
            2130969003,
            2130969004,
            2130969005,
            2130969006,
            2130969007,
            2130969008,
            2130969009,
            2130969010,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969022,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969027,
            2130969028,
            2130969029,
            2130969031,
            2130969032,
            2130969033,
            2130969034,
            2130969035,
            2130969036,
            2130969037,
            2130969038,
            2130969041,
    };

    /**
     * Two widely spaced ids, neither of them found in attrIdsHUpper or attrIdsJUpper.
     */
    public static final int[] attrIdsIUpper = {
            2130968777,
            2130968852,
    };

    /**
     * Eighty ids: 27 from the smaller band, then the larger ids of attrIdsHUpper without its
     * 2130968775 and its final 2130969041. The two arrays therefore differ both in length and in
     * the position of every shared id.
     */
    public static final int[] attrIdsJUpper = {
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
            2130968651,
            2130968652,
            2130968708,
            2130968776,
            2130968989,
            2130968990,
            2130968991,
            2130968992,
            2130968993,
            2130968994,
            2130968995,
            2130968996,
            2130968997,
            2130968998,
            2130968999,
            2130969000,
            2130969001,
            2130969002,
            2130969003,
            2130969004,
            2130969005,
            2130969006,
            2130969007,
            2130969008,
            2130969009,
            2130969010,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969022,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969027,
            2130969028,
            2130969029,
            2130969031,
            2130969032,
            2130969033,
            2130969034,
            2130969035,
            2130969036,
            2130969037,
            2130969038,
    };

    /**
     * Two ids, valid at index 0 and index 1 only.
     */
    public static final int[] attrIdsKUpper = {
            2130968975,
            2130969209,
    };

    /**
     * Seven ids: 16842931, then 2130968984 to 2130968986, then the three values skipped by
     * attrIdsHUpper.
     */
    public static final int[] attrIdsLUpper = {
            16842931,
            2130968984,
            2130968985,
            2130968986,
            2130969030,
            2130969039,
            2130969040,
    };

    /**
     * Ten ids. 2130969097 at index 2 also appears in attrIdsP0.
     */
    public static final int[] attrIdsMUpper = {
            2130968913,
            2130969087,
            2130969097,
            2130969101,
            2130969130,
            2130969178,
            2130969180,
            2130969212,
            2130969320,
            2130969334,
    };

    /**
     * Twelve ids: six consecutive ones from 16843250 to 16843255, then six larger ids.
     */
    public static final int[] attrIdsNUpper = {
            16843250,
            16843251,
            16843252,
            16843253,
            16843254,
            16843255,
            2130968819,
            2130968820,
            2130968821,
            2130968825,
            2130969106,
            2130969129,
    };

    /**
     * Eight ids spread widely, from 2130968628 at index 0 to 2130969290 at index 7.
     */
    public static final int[] attrIdsOUpper = {
            2130968628,
            2130968629,
            2130968650,
            2130968751,
            2130968836,
            2130968911,
            2130969192,
            2130969290,
    };

    /**
     * Single id that also closes attrIdsH0Upper.
     */
    public static final int[] attrIdsPUpper = { 2130969332 };

    /**
     * Five ids. 2130968849 at index 0 is the same id held by attrIdsA, attrIdsL and others.
     */
    public static final int[] attrIdsQUpper = {
            2130968849,
            2130968881,
            2130968920,
            2130969179,
            2130969184,
    };

    /**
     * Two consecutive ids. The first one alone makes up attrIdsUUpper.
     */
    public static final int[] attrIdsRUpper = {
            2130968653,
            2130968654,
    };

    /**
     * Five ids. 2130969329 at index 3 also closes attrIdsP0.
     */
    public static final int[] attrIdsSUpper = {
            2130968909,
            2130969093,
            2130969099,
            2130969329,
            2130969335,
    };

    /**
     * Sixteen ids. The pair 2130968645 and 2130968646 at indices 0 and 1 sits at indices 1 and 2
     * of attrIdsI1, and 2130969170 and 2130969173 are at indices 12 and 13.
     */
    public static final int[] attrIdsTUpper = {
            2130968645,
            2130968646,
            2130968663,
            2130968849,
            2130968863,
            2130968888,
            2130968889,
            2130968920,
            2130968929,
            2130969092,
            2130969141,
            2130969153,
            2130969170,
            2130969173,
            2130969179,
            2130969330,
    };

    /**
     * Single id equal to index 0 of attrIdsRUpper. As a separate array, its length is 1, not 2.
     */
    public static final int[] attrIdsUUpper = { 2130968653 };

    /**
     * Two ids, valid at index 0 and index 1 only.
     */
    public static final int[] attrIdsVUpper = {
            2130968967,
            2130969047,
    };

    /**
     * Six consecutive ids, so index i holds 2130968899 + i for i from 0 to 5. The next value,
     * 2130968905, appears in attrIdsXUpper.
     */
    public static final int[] attrIdsWUpper = {
            2130968899,
            2130968900,
            2130968901,
            2130968902,
            2130968903,
            2130968904,
    };

    /**
     * Ten ids: five from the smaller band, then 2130968897, the consecutive 2130968905 to
     * 2130968907, and 2130969319.
     */
    public static final int[] attrIdsXUpper = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968897,
            2130968905,
            2130968906,
            2130968907,
            2130969319,
    };

    /**
     * Three ids: two from the smaller band before one larger one.
     */
    public static final int[] attrIdsYUpper = {
            16843017,
            16843264,
            2130968908,
    };

    /**
     * Three ids. Removing the middle one, 16842960, gives exactly attrIdsA0Upper, so 16842961 is
     * index 2 here but index 1 there.
     */
    public static final int[] attrIdsZUpper = {
            16842755,
            16842960,
            16842961,
    };

    /**
     * Two ids, the outer pair of attrIdsZUpper.
     */
    public static final int[] attrIdsA0Upper = {
            16842755,
            16842961,
    };

    /**
     * Twelve ids, all from the smaller band, ending in the consecutive run 16844048 to 16844051 at
     * indices 8 to 11.
     */
    public static final int[] attrIdsB0Upper = {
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
            16844051,
    };

    /**
     * Two ids. 16843173 is index 0 here, just as in attrIdsFUpper.
     */
    public static final int[] attrIdsC0Upper = {
            16843173,
            16844052,
    };

    /**
     * Single id that also opens attrIdsHUpper, attrIdsJUpper and attrIdsL0.
     */
    public static final int[] attrIdsD0Upper = { 16842948 };

    /**
     * Nine ids: five from the smaller band, then four larger ones.
     */
    public static final int[] attrIdsE0Upper = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968828,
            2130968830,
            2130969095,
            2130969177,
    };

    /**
     * Four ids, all from the smaller band.
     */
    public static final int[] attrIdsF0Upper = {
            16842931,
            16842996,
            16842997,
            16843137,
    };

    /**
     * Two consecutive ids.
     */
    public static final int[] attrIdsG0Upper = {
            16843436,
            16843437,
    };

    /**
     * Five ids whose first four are exactly attrIdsA0. The fifth, 2130969332, is the single entry
     * of attrIdsPUpper.
     */
    public static final int[] attrIdsH0Upper = {
            16842930,
            16843256,
            2130968864,
            2130968865,
            2130969332,
    };

    /**
     * Three ids. The last two, at indices 1 and 2, are consecutive.
     */
    public static final int[] attrIdsI0Upper = {
            2130968738,
            2130968940,
            2130968941,
    };

    /**
     * Twenty-four ids, including the runs 2130968693 to 2130968699, 2130968978 to 2130968981 and
     * 2130969321 to 2130969328.
     */
    public static final int[] attrIdsJ0Upper = {
            2130968625,
            2130968693,
            2130968694,
            2130968695,
            2130968696,
            2130968697,
            2130968698,
            2130968699,
            2130968978,
            2130968979,
            2130968980,
            2130968981,
            2130969063,
            2130969066,
            2130969321,
            2130969322,
            2130969323,
            2130969324,
            2130969325,
            2130969326,
            2130969327,
            2130969328,
            2130969333,
            2130969352,
    };

    /**
     * Three consecutive ids, so index i holds 2130969154 + i.
     */
    public static final int[] attrIdsK0Upper = {
            2130969154,
            2130969155,
            2130969156,
    };

    /**
     * Four consecutive ids, so index i holds 2130968638 + i for i from 0 to 3.
     */
    public static final int[] attrIdsL0Upper = {
            2130968638,
            2130968639,
            2130968640,
            2130968641,
    };

    /**
     * Five consecutive ids, so index i holds 2130969067 + i for i from 0 to 4.
     */
    public static final int[] FloatSeekBarPreference = {
            2130969067,
            2130969068,
            2130969069,
            2130969070,
            2130969071,
    };

    /**
     * Twenty ids: four consecutive ones from 16843191, then 16843237, then fifteen larger ones.
     * The first four also open attrIdsQ0Upper.
     */
    public static final int[] attrIdsN0Upper = {
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968645,
            2130968646,
            2130968798,
            2130968849,
            2130968930,
            2130968932,
            2130968933,
            2130968934,
            2130968937,
            2130968938,
            2130969153,
            2130969170,
            2130969173,
            2130969213,
            2130969214,
    };

    /**
     * Two ids. 2130969188 at index 1 is index 5 of attrIdsCUpper.
     */
    public static final int[] attrIdsO0Upper = {
            2130968711,
            2130969188,
    };

    /**
     * Nine ids ending in the consecutive run 2130969349 to 2130969351.
     */
    public static final int[] attrIdsP0Upper = {
            16843277,
            2130968811,
            2130968812,
            2130968813,
            2130968814,
            2130969147,
            2130969349,
            2130969350,
            2130969351,
    };

    /**
     * Ten ids that share their first four with attrIdsN0Upper. From index 4 on, the two arrays
     * hold different ids at the same index.
     */
    public static final int[] attrIdsQ0Upper = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130968951,
            2130968960,
            2130968961,
            2130968968,
            2130968969,
            2130968973,
    };

    /**
     * Ten ids. This array holds 2130968703, skipped by attrIdsZ, 2130968715, skipped by
     * attrIdsBUpper, and 2130969206, skipped by attrIdsM.
     */
    public static final int[] attrIdsR0Upper = {
            16843237,
            2130968703,
            2130968713,
            2130968715,
            2130969153,
            2130969170,
            2130969173,
            2130969206,
            2130969213,
            2130969214,
    };

    /**
     * Two ids. 2130969331 at index 1 is also the only entry of attrIdsT0Upper and attrIdsY0.
     */
    public static final int[] attrIdsS0Upper = {
            2130968691,
            2130969331,
    };

    /**
     * Single id with the same content as attrIdsY0, but a distinct array object.
     */
    public static final int[] attrIdsT0Upper = { 2130969331 };

    /**
     * The pair 2130969170 and 2130969173, which appears together in attrIdsX, attrIdsBUpper,
     * attrIdsTUpper, attrIdsN0Upper, attrIdsR0Upper and attrIdsE1, among others.
     */
    public static final int[] attrIdsU0Upper = {
            2130969170,
            2130969173,
    };

    /**
     * Two ids that form the tail of attrIdsW0Upper.
     */
    public static final int[] attrIdsV0Upper = {
            16844159,
            2130969046,
    };

    /**
     * Three ids: 16842804, followed by the two ids of attrIdsV0Upper, so each of those sits one
     * index later here.
     */
    public static final int[] attrIdsW0Upper = {
            16842804,
            16844159,
            2130969046,
    };

    /**
     * Six ids, all from the smaller band. The last three are consecutive.
     */
    public static final int[] attrIdsX0Upper = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232,
    };

    /**
     * Twenty-three ids: thirteen from the smaller band, then ten larger ones.
     */
    public static final int[] attrIdsY0Upper = {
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
            2130968607,
            2130968609,
            2130968624,
            2130968778,
            2130968937,
            2130968938,
            2130969108,
            2130969176,
            2130969315,
    };

    /**
     * Nine ids: 16842926, then six consecutive ids from 16843052 to 16843057, then two larger
     * ones.
     */
    public static final int[] attrIdsZ0Upper = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969140,
            2130969215,
    };

    /**
     * Four ids equal to the first four of attrIdsH0Upper, held as a separate array of length 4.
     */
    public static final int[] attrIdsA0 = {
            16842930,
            16843256,
            2130968864,
            2130968865,
    };

    /**
     * Twenty-one ids sharing several entries with attrIdsW at different indices. For example,
     * 2130968950 is index 5 here and index 2 there.
     */
    public static final int[] attrIdsB0 = {
            16842964,
            16842973,
            16843039,
            2130968849,
            2130968914,
            2130968950,
            2130968952,
            2130968954,
            2130968955,
            2130968956,
            2130968957,
            2130968960,
            2130968961,
            2130968962,
            2130968963,
            2130968964,
            2130968965,
            2130968966,
            2130968970,
            2130968973,
            2130969096,
    };

    /**
     * Three ids. 16843126 at index 0 is index 1 of attrIdsU0.
     */
    public static final int[] attrIdsC0 = {
            16843126,
            16843465,
            2130969111,
    };

    /**
     * Single id, so index 0 only.
     */
    public static final int[] attrIdsD0 = { 2130969203 };

    /**
     * Thirty-six ids: sixteen from the smaller band, then twenty larger ones.
     */
    public static final int[] attrIdsE0 = {
            16842754,
            16842765,
            16842766,
            16842994,
            16843233,
            16843238,
            16843240,
            16843241,
            16843242,
            16843243,
            16843244,
            16843245,
            16843246,
            16843491,
            16844124,
            16844129,
            2130968619,
            2130968621,
            2130968816,
            2130968817,
            2130968853,
            2130968854,
            2130968910,
            2130968930,
            2130968935,
            2130968949,
            2130968974,
            2130968982,
            2130969109,
            2130969124,
            2130969167,
            2130969175,
            2130969187,
            2130969222,
            2130969299,
            2130969338,
    };

    /**
     * Four ids identical to attrIdsG0. The two are distinct arrays with equal contents, so
     * Arrays.equals reports them equal while == does not.
     */
    public static final int[] attrIdsF0 = {
            16842994,
            16843049,
            16843050,
            2130968620,
    };

    /**
     * Same contents and order as attrIdsF0, stored in its own array.
     */
    public static final int[] attrIdsG0 = {
            16842994,
            16843049,
            16843050,
            2130968620,
    };

    /**
     * Three ids: one from the smaller band before two larger ones.
     */
    public static final int[] attrIdsH0 = {
            16843239,
            2130968945,
            2130969110,
    };

    /**
     * Four ids: the consecutive pair 16843039 and 16843040, then two larger ones.
     */
    public static final int[] attrIdsI0 = {
            16843039,
            16843040,
            2130969091,
            2130969094,
    };

    /**
     * Sixteen ids, including nine consecutive ids, 2130969131 to 2130969139, at indices 4 to 12.
     */
    public static final int[] attrIdsJ0 = {
            2130968709,
            2130968822,
            2130968844,
            2130968847,
            2130969131,
            2130969132,
            2130969133,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969165,
            2130969227,
            2130969228,
    };

    /**
     * Two ids, valid at index 0 and index 1 only.
     */
    public static final int[] attrIdsK0 = {
            2130969112,
            2130969115,
    };

    /**
     * Twelve ids. The run 2130968890 to 2130968894 fills indices 3 to 7.
     */
    public static final int[] attrIdsL0 = {
            16842948,
            16842987,
            16842993,
            2130968890,
            2130968891,
            2130968892,
            2130968893,
            2130968894,
            2130968983,
            2130969152,
            2130969191,
            2130969197,
    };

    /**
     * Single id, so index 0 only.
     */
    public static final int[] attrIdsM0 = { 2130968946 };

    /**
     * Single id, so index 0 only.
     */
    public static final int[] attrIdsN0 = { 2130968659 };

    /**
     * Seventeen ids: four from the smaller band before thirteen larger ones.
     */
    public static final int[] attrIdsO0 = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968739,
            2130968774,
            2130968815,
            2130968912,
            2130968939,
            2130968982,
            2130969144,
            2130969145,
            2130969161,
            2130969162,
            2130969216,
            2130969221,
            2130969337,
    };

    /**
     * Seven ids. 2130969097 is shared with attrIdsMUpper, and 2130969329 is shared with
     * attrIdsSUpper.
     */
    public static final int[] attrIdsP0 = {
            16842994,
            16843062,
            2130968614,
            2130969097,
            2130969164,
            2130969181,
            2130969329,
    };

    /**
     * Ten ids covering 2130968793 to 2130968803 except 2130968798, which attrIdsN0Upper holds.
     */
    public static final int[] attrIdsQ0 = {
            2130968793,
            2130968794,
            2130968795,
            2130968796,
            2130968797,
            2130968799,
            2130968800,
            2130968801,
            2130968802,
            2130968803,
    };

    /**
     * Three ids, valid at indices 0 to 2.
     */
    public static final int[] attrIdsR0 = {
            2130968688,
            2130968769,
            2130969157,
    };

    /**
     * Two consecutive ids.
     */
    public static final int[] attrIdsS0 = {
            2130969189,
            2130969190,
    };

    /**
     * Six ids. 2130968849 at index 4 is the same id held at index 12 of attrIdsA.
     */
    public static final int[] attrIdsT0 = {
            16843039,
            2130968608,
            2130968626,
            2130968642,
            2130968849,
            2130969088,
    };

    /**
     * Five ids ending in 2130969127, which attrIdsA and attrIdsG1 also hold.
     */
    public static final int[] attrIdsU0 = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969127,
    };

    /**
     * Same six ids as attrIdsI, in the same order, held in a separate array.
     */
    public static final int[] attrIdsV0 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533,
    };

    /**
     * Single id 16843161, the id that attrIdsJ and attrIdsK share.
     */
    public static final int[] attrIdsW0 = { 16843161 };

    /**
     * Fourteen ids. Two consecutive runs, 2130969291 to 2130969293 and 2130969316 to 2130969318,
     * fill indices 8 to 10 and 11 to 13.
     */
    public static final int[] attrIdsX0 = {
            16843044,
            16843045,
            16843074,
            2130969182,
            2130969195,
            2130969225,
            2130969226,
            2130969230,
            2130969291,
            2130969292,
            2130969293,
            2130969316,
            2130969317,
            2130969318,
    };

    /**
     * Single id with the same content as attrIdsT0Upper.
     */
    public static final int[] attrIdsY0 = { 2130969331 };

    /**
     * Ten ids, identical in content and order to attrIdsA1, and containing every id of
     * attrIdsAUpper.
     */
    public static final int[] attrIdsZ0 = {
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130968826,
            2130969223,
            2130969224,
            2130969231,
            2130969232,
    };

    /**
     * Separate array with the same ten ids as attrIdsZ0, so changing an element of one leaves the
     * other unchanged.
     */
    public static final int[] attrIdsA1 = {
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130968826,
            2130969223,
            2130969224,
            2130969231,
            2130969232,
    };

    /**
     * Three ids, all from the smaller band.
     */
    public static final int[] attrIdsB1 = {
            16842754,
            16842994,
            16843087,
    };

    /**
     * Twenty-five ids covering 2130969233 to 2130969258 except 2130969255. Index i holds
     * 2130969233 + i up to index 21, and 2130969234 + i from index 22 on.
     */
    public static final int[] attrIdsC1 = {
            2130969233,
            2130969234,
            2130969235,
            2130969236,
            2130969237,
            2130969238,
            2130969239,
            2130969240,
            2130969241,
            2130969242,
            2130969243,
            2130969244,
            2130969245,
            2130969246,
            2130969247,
            2130969248,
            2130969249,
            2130969250,
            2130969251,
            2130969252,
            2130969253,
            2130969254,
            2130969256,
            2130969257,
            2130969258,
    };

    /**
     * Sixteen ids: twelve from the smaller band, then the four that also appear in attrIdsR.
     */
    public static final int[] attrIdsD1 = {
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
            2130968898,
            2130968906,
            2130969259,
            2130969286,
    };

    /**
     * Fifty ids built from short consecutive runs, such as 2130968669 to 2130968678 at indices 2
     * to 11 and 2130969198 to 2130969202 at indices 45 to 49.
     */
    public static final int[] attrIdsE1 = {
            16842906,
            16843088,
            2130968669,
            2130968670,
            2130968671,
            2130968672,
            2130968673,
            2130968674,
            2130968675,
            2130968676,
            2130968677,
            2130968678,
            2130968804,
            2130968805,
            2130968806,
            2130968807,
            2130968808,
            2130968809,
            2130968855,
            2130968856,
            2130968857,
            2130968858,
            2130968859,
            2130968860,
            2130968866,
            2130968867,
            2130968868,
            2130968869,
            2130968870,
            2130968871,
            2130968916,
            2130968917,
            2130968918,
            2130968919,
            2130968923,
            2130968924,
            2130968925,
            2130968926,
            2130969119,
            2130969120,
            2130969121,
            2130969122,
            2130969123,
            2130969170,
            2130969173,
            2130969198,
            2130969199,
            2130969200,
            2130969201,
            2130969202,
    };

    /**
     * Three ids. 16842804 at index 0 is also the first id of attrIdsQ and attrIdsR.
     */
    public static final int[] attrIdsF1 = {
            16842804,
            2130968861,
            2130968862,
    };

    /**
     * Thirty ids. 2130968779 to 2130968784 fill indices 5 to 10 here and also appear in attrIdsA,
     * at indices 3 to 8.
     */
    public static final int[] attrIdsG1 = {
            16842927,
            16843072,
            2130968685,
            2130968747,
            2130968748,
            2130968779,
            2130968780,
            2130968781,
            2130968782,
            2130968783,
            2130968784,
            2130969064,
            2130969065,
            2130969089,
            2130969096,
            2130969102,
            2130969103,
            2130969127,
            2130969217,
            2130969218,
            2130969219,
            2130969299,
            2130969301,
            2130969302,
            2130969303,
            2130969304,
            2130969305,
            2130969306,
            2130969307,
            2130969308,
    };

    /**
     * Five ids: two from the smaller band before three larger ones.
     */
    public static final int[] attrIdsH1 = {
            16842752,
            16842970,
            2130969113,
            2130969114,
            2130969288,
    };

    /**
     * Three ids: 16842964, then the consecutive pair that opens attrIdsTUpper.
     */
    public static final int[] attrIdsI1 = {
            16842964,
            2130968645,
            2130968646,
    };

    /**
     * Single id with the same content as attrIdsD0Upper.
     */
    public static final int[] attrIdsJ1 = { 16842948 };

    /**
     * Three ids, all from the smaller band. The last two are consecutive.
     */
    public static final int[] attrIdsK1 = {
            16842960,
            16842994,
            16842995,
    };

}

/*
 * Holds fixed integer data and nothing else: a long run of named int constants whose values lie
 * between 0 and 49, then int arrays whose entries are large int values, either near 16.8 million
 * or near 2.13 billion. No method here reads, combines or checks any of it, and nothing here ties
 * a constant to an array; other code picks a constant or an array by name. Every array with more
 * than one entry is kept in strictly ascending order, so its smaller-range values always come
 * before its larger-range ones.
 */
package app.ui.attrs;

/**
 * The class is final and declares no constructor, so Java supplies a public no-argument one; every
 * member is static, so reading any of them needs no instance.
 */
public final class AttrIds {
    /**
     * Each of these is a compile-time constant, so javac copies its value into every class that
     * reads it; after changing a value here, the reading classes must be recompiled or they keep
     * the old number. Values repeat freely across names (attrIndexA0 and attrIndexA5 are both 19,
     * and thirty names equal 0), so comparing two of these constants cannot tell such names apart.
     */
    public static final int attrIndexA0 = 19;
    /**
     * attrIndexA1 to attrIndexC1 hold 9 to 11, then D1 and E1 jump to 14 and 15; the later names
     * ending in 1 are small and restart at 0 several times (G1, I1, N1 and Y1 are all 0).
     */
    public static final int attrIndexA1 = 9;
    /**
     * Names ending in 3 rise one per letter from A3 at 14 to G3 at 20; the later ones start over,
     * with M3 and O3 at 0 and R3 to Z3 running 0 to 8.
     */
    public static final int attrIndexA3 = 14;
    /**
     * From A4 at 7 the names ending in 4 rise one per letter to R4 at 24; a second run starts
     * again at T4 with 0 and reaches Z4 at 6, matching T4Alt to Z4Alt further down value for
     * value.
     */
    public static final int attrIndexA4 = 7;
    /**
     * The names ending in 5 climb one per letter, A5 at 19, B5 at 20, up to W5 at 41; after that
     * X5 is 42, Y5 45 and Z5 46, and A6, B6 and C6 carry on at 47 to 49.
     */
    public static final int attrIndexA5 = 19;
    /**
     * attrIndexB0 and attrIndexB5 are both 20: the names ending in 0 and in 5 hold equal values
     * letter by letter from A through Q (Q0 and Q5 are both 35), while from R on the 0 name is one
     * higher (R0 37 against R5 36, T0 39 against T5 38).
     */
    public static final int attrIndexB0 = 20;
    public static final int attrIndexB1 = 10;
    /**
     * B2 to K2 run 0 to 9 one step per letter; M2 to Q2 restart at 0 and reach 4, R2 and S2 are 8
     * and 9, and U2, X2 and Z2 each sit at 0 again, with V2 at 1.
     */
    public static final int attrIndexB2 = 0;
    public static final int attrIndexB3 = 15;
    public static final int attrIndexB4 = 8;
    public static final int attrIndexB5 = 20;
    public static final int attrIndexC0 = 21;
    public static final int attrIndexC1 = 11;
    public static final int attrIndexC2 = 1;
    public static final int attrIndexC3 = 16;
    public static final int attrIndexC4 = 9;
    public static final int attrIndexC5 = 21;
    /**
     * The names made of a single letter after attrIndex form three runs that each start at 0: D to
     * H hold 0 to 4, J to Q hold 0 to 7, and T to Z hold 0 to 6. Their Alt forms further down make
     * one more run, L to Q at 0 to 5, with R and S carrying it on at 6 and 7.
     */
    public static final int attrIndexD = 0;
    public static final int attrIndexD0 = 22;
    public static final int attrIndexD1 = 14;
    public static final int attrIndexD2 = 2;
    public static final int attrIndexD3 = 17;
    public static final int attrIndexD4 = 10;
    public static final int attrIndexD5 = 22;
    public static final int attrIndexE = 1;
    public static final int attrIndexE0 = 23;
    public static final int attrIndexE1 = 15;
    public static final int attrIndexE2 = 3;
    public static final int attrIndexE3 = 18;
    public static final int attrIndexE4 = 11;
    public static final int attrIndexE5 = 23;
    public static final int attrIndexF = 2;
    public static final int attrIndexF0 = 24;
    public static final int attrIndexF2 = 4;
    public static final int attrIndexF3 = 19;
    public static final int attrIndexF4 = 12;
    public static final int attrIndexF5 = 24;
    public static final int attrIndexG = 3;
    public static final int attrIndexG0 = 25;
    public static final int attrIndexG1 = 0;
    public static final int attrIndexG2 = 5;
    public static final int attrIndexG3 = 20;
    public static final int attrIndexG4 = 13;
    public static final int attrIndexG5 = 25;
    public static final int attrIndexH = 4;
    public static final int attrIndexH0 = 26;
    public static final int attrIndexH2 = 6;
    public static final int attrIndexH4 = 14;
    public static final int attrIndexH5 = 26;
    public static final int attrIndexI0 = 27;
    public static final int attrIndexI1 = 0;
    public static final int attrIndexI2 = 7;
    public static final int attrIndexI4 = 15;
    public static final int attrIndexI5 = 27;
    public static final int attrIndexJ = 0;
    public static final int attrIndexJ0 = 28;
    public static final int attrIndexJ1 = 1;
    public static final int attrIndexJ2 = 8;
    public static final int attrIndexJ4 = 16;
    public static final int attrIndexJ5 = 28;
    public static final int attrIndexK = 1;
    public static final int attrIndexK0 = 29;
    public static final int attrIndexK2 = 9;
    public static final int attrIndexK4 = 17;
    public static final int attrIndexK5 = 29;
    public static final int attrIndexL = 2;
    public static final int attrIndexL0 = 30;
    public static final int attrIndexL4 = 18;
    public static final int attrIndexL5 = 30;
    public static final int attrIndexM = 3;
    public static final int attrIndexM0 = 31;
    public static final int attrIndexM2 = 0;
    public static final int attrIndexM3 = 0;
    public static final int attrIndexM4 = 19;
    public static final int attrIndexM5 = 31;
    public static final int attrIndexN = 4;
    public static final int attrIndexN0 = 32;
    public static final int attrIndexN1 = 0;
    public static final int attrIndexN2 = 1;
    public static final int attrIndexN4 = 20;
    public static final int attrIndexN5 = 32;
    public static final int attrIndexO = 5;
    public static final int attrIndexO0 = 33;
    public static final int attrIndexO1 = 1;
    public static final int attrIndexO2 = 2;
    public static final int attrIndexO3 = 0;
    public static final int attrIndexO4 = 21;
    public static final int attrIndexO5 = 33;
    public static final int attrIndexP = 6;
    public static final int attrIndexP0 = 34;
    public static final int attrIndexP1 = 2;
    public static final int attrIndexP2 = 3;
    public static final int attrIndexP4 = 22;
    public static final int attrIndexP5 = 34;
    public static final int attrIndexQ = 7;
    public static final int attrIndexQ0 = 35;
    public static final int attrIndexQ2 = 4;
    public static final int attrIndexQ4 = 23;
    public static final int attrIndexQ5 = 35;
    public static final int attrIndexR0 = 37;
    public static final int attrIndexR2 = 8;
    public static final int attrIndexR3 = 0;
    public static final int attrIndexR4 = 24;
    public static final int attrIndexR5 = 36;
    public static final int attrIndexS0 = 38;
    public static final int attrIndexS2 = 9;
    public static final int attrIndexS3 = 1;
    public static final int attrIndexS5 = 37;
    public static final int attrIndexT = 0;
    public static final int attrIndexT0 = 39;
    public static final int attrIndexT3 = 2;
    public static final int attrIndexT4 = 0;
    public static final int attrIndexT5 = 38;
    public static final int attrIndexU = 1;
    public static final int attrIndexU2 = 0;
    public static final int attrIndexU3 = 3;
    public static final int attrIndexU4 = 1;
    public static final int attrIndexU5 = 39;
    public static final int attrIndexV = 2;
    public static final int attrIndexV0 = 0;
    public static final int attrIndexV2 = 1;
    public static final int attrIndexV3 = 4;
    public static final int attrIndexV4 = 2;
    public static final int attrIndexV5 = 40;
    public static final int attrIndexW = 3;
    public static final int attrIndexW0 = 1;
    public static final int attrIndexW3 = 5;
    public static final int attrIndexW4 = 3;
    public static final int attrIndexW5 = 41;
    public static final int attrIndexX = 4;
    public static final int attrIndexX0 = 2;
    public static final int attrIndexX2 = 0;
    public static final int attrIndexX3 = 6;
    public static final int attrIndexX4 = 4;
    public static final int attrIndexX5 = 42;
    public static final int attrIndexY = 5;
    public static final int attrIndexY0 = 3;
    public static final int attrIndexY1 = 0;
    public static final int attrIndexY3 = 7;
    public static final int attrIndexY4 = 5;
    public static final int attrIndexY5 = 45;
    public static final int attrIndexZ = 6;
    public static final int attrIndexZ0 = 4;
    public static final int attrIndexZ1 = 1;
    public static final int attrIndexZ2 = 0;
    public static final int attrIndexZ3 = 8;
    public static final int attrIndexZ4 = 6;
    public static final int attrIndexZ5 = 46;
    /**
     * The names ending in Alt reuse a letter-and-digit pair from above with an unrelated value:
     * attrIndexA0 is 19 but attrIndexA0Alt is 7. Both are separate constants, so changing one
     * leaves the other as it is.
     */
    public static final int attrIndexA0Alt = 7;
    public static final int attrIndexA1Alt = 5;
    /**
     * attrIndexA2 starts a run of names ending in 2 or 2Alt that climbs one per letter from 2 at A
     * to 15 at N, after which O2Alt and P2Alt are 18 and 19; a further run goes from S2Alt at 1 to
     * Z2Alt at 8.
     */
    public static final int attrIndexA2 = 2;
    /**
     * Names ending in 3 or 3Alt here alternate low values early (A3Alt 1, C3Alt 0, D3Alt 1, F3Alt
     * 0, G3Alt 1, H3 2), then from M3Alt at 0 rise one per letter to Z3Alt at 13.
     */
    public static final int attrIndexA3Alt = 1;
    /**
     * A4Alt is 9, while D4Alt to I4Alt run 0 to 5, P4Alt to R4Alt run 0 to 2, and T4Alt to Z4Alt
     * run 0 to 6.
     */
    public static final int attrIndexA4Alt = 9;
    /**
     * For A to C and for H to Z the name ending in 5Alt holds the same value as the 0Alt name of
     * that letter (A 7, H 0, Z 18), with U5Alt matching attrIndexU0 at 13; F differs, with F0Alt
     * at 3 and F5Alt at 14. Neither name refers to the other, so equal pairs stay equal only if
     * both are edited.
     */
    public static final int attrIndexA5Alt = 7;
    /**
     * attrIndexA6, B6 and C6 hold 47, 48 and 49, the largest values among all these constants,
     * while E6, F6 and G6 restart at 0, 1 and 2.
     */
    public static final int attrIndexA6 = 47;
    public static final int attrIndexB0Alt = 8;
    public static final int attrIndexB2Alt = 3;
    public static final int attrIndexB5Alt = 8;
    public static final int attrIndexB6 = 48;
    public static final int attrIndexC0Alt = 9;
    public static final int attrIndexC2Alt = 4;
    public static final int attrIndexC3Alt = 0;
    public static final int attrIndexC5Alt = 9;
    public static final int attrIndexC6 = 49;
    public static final int attrIndexD2Alt = 5;
    public static final int attrIndexD3Alt = 1;
    public static final int attrIndexD4Alt = 0;
    public static final int attrIndexD5Alt = 10;
    public static final int attrIndexE2Alt = 6;
    public static final int attrIndexE4Alt = 1;
    public static final int attrIndexE5Alt = 12;
    public static final int attrIndexE6 = 0;
    public static final int attrIndexF0Alt = 3;
    public static final int attrIndexF2Alt = 7;
    public static final int attrIndexF3Alt = 0;
    public static final int attrIndexF4Alt = 2;
    public static final int attrIndexF5Alt = 14;
    public static final int attrIndexF6 = 1;
    public static final int attrIndexG2Alt = 8;
    public static final int attrIndexG3Alt = 1;
    public static final int attrIndexG4Alt = 3;
    public static final int attrIndexG6 = 2;
    /**
     * From H0Alt at 0 the names ending in 0Alt rise one per letter to Z0Alt at 18, and attrIndexU0
     * at 13 sits in that run between T0Alt at 12 and V0Alt at 14.
     */
    public static final int attrIndexH0Alt = 0;
    public static final int attrIndexH2Alt = 9;
    public static final int attrIndexH3 = 2;
    public static final int attrIndexH4Alt = 4;
    public static final int attrIndexH5Alt = 0;
    public static final int attrIndexI0Alt = 1;
    public static final int attrIndexI2Alt = 10;
    public static final int attrIndexI4Alt = 5;
    public static final int attrIndexI5Alt = 1;
    public static final int attrIndexJ0Alt = 2;
    /**
     * attrIndexJ1Alt, K1, L1 and M1 hold 1 to 4; O1Alt and P1Alt are 0 and 1; R1 through Z1Alt
     * then run 0 to 8 one step per letter.
     */
    public static final int attrIndexJ1Alt = 1;
    public static final int attrIndexJ2Alt = 11;
    public static final int attrIndexJ5Alt = 2;
    public static final int attrIndexK0Alt = 3;
    public static final int attrIndexK1 = 2;
    public static final int attrIndexK2Alt = 12;
    public static final int attrIndexK5Alt = 3;
    public static final int attrIndexLAlt = 0;
    public static final int attrIndexL0Alt = 4;
    public static final int attrIndexL1 = 3;
    public static final int attrIndexL2 = 13;
    public static final int attrIndexL5Alt = 4;
    public static final int attrIndexMAlt = 1;
    public static final int attrIndexM0Alt = 5;
    public static final int attrIndexM1 = 4;
    public static final int attrIndexM2Alt = 14;
    public static final int attrIndexM3Alt = 0;
    public static final int attrIndexM5Alt = 5;
    public static final int attrIndexNAlt = 2;
    public static final int attrIndexN0Alt = 6;
    public static final int attrIndexN2Alt = 15;
    public static final int attrIndexN3 = 1;
    public static final int attrIndexN5Alt = 6;
    public static final int attrIndexOAlt = 3;
    public static final int attrIndexO0Alt = 7;
    public static final int attrIndexO1Alt = 0;
    public static final int attrIndexO2Alt = 18;
    public static final int attrIndexO3Alt = 2;
    public static final int attrIndexO5Alt = 7;
    public static final int attrIndexPAlt = 4;
    public static final int attrIndexP0Alt = 8;
    public static final int attrIndexP1Alt = 1;
    public static final int attrIndexP2Alt = 19;
    public static final int attrIndexP3 = 3;
    public static final int attrIndexP4Alt = 0;
    public static final int attrIndexP5Alt = 8;
    public static final int attrIndexQAlt = 5;
    public static final int attrIndexQ0Alt = 9;
    public static final int attrIndexQ3 = 4;
    public static final int attrIndexQ4Alt = 1;
    public static final int attrIndexQ5Alt = 9;
    public static final int attrIndexR = 6;
    public static final int attrIndexR0Alt = 10;
    public static final int attrIndexR1 = 0;
    public static final int attrIndexR3Alt = 5;
    public static final int attrIndexR4Alt = 2;
    public static final int attrIndexR5Alt = 10;
    public static final int attrIndexS = 7;
    public static final int attrIndexS0Alt = 11;
    public static final int attrIndexS1 = 1;
    public static final int attrIndexS2Alt = 1;
    public static final int attrIndexS3Alt = 6;
    public static final int attrIndexS5Alt = 11;
    public static final int attrIndexT0Alt = 12;
    public static final int attrIndexT1 = 2;
    public static final int attrIndexT2 = 2;
    public static final int attrIndexT3Alt = 7;
    public static final int attrIndexT4Alt = 0;
    public static final int attrIndexT5Alt = 12;
    public static final int attrIndexU0 = 13;
    public static final int attrIndexU1 = 3;
    public static final int attrIndexU2Alt = 3;
    public static final int attrIndexU3Alt = 8;
    public static final int attrIndexU4Alt = 1;
    public static final int attrIndexU5Alt = 13;
    public static final int attrIndexVAlt = 0;
    public static final int attrIndexV0Alt = 14;
    public static final int attrIndexV1 = 4;
    public static final int attrIndexV2Alt = 4;
    public static final int attrIndexV3Alt = 9;
    public static final int attrIndexV4Alt = 2;
    public static final int attrIndexV5Alt = 14;
    public static final int attrIndexWAlt = 1;
    public static final int attrIndexW0Alt = 15;
    public static final int attrIndexW1 = 5;
    public static final int attrIndexW2 = 5;
    public static final int attrIndexW3Alt = 10;
    public static final int attrIndexW4Alt = 3;
    public static final int attrIndexW5Alt = 15;
    public static final int attrIndexX0Alt = 16;
    public static final int attrIndexX1 = 6;
    public static final int attrIndexX2Alt = 6;
    public static final int attrIndexX3Alt = 11;
    public static final int attrIndexX4Alt = 4;
    public static final int attrIndexX5Alt = 16;
    public static final int attrIndexY0Alt = 17;
    public static final int attrIndexY1Alt = 7;
    public static final int attrIndexY2 = 7;
    public static final int attrIndexY3Alt = 12;
    public static final int attrIndexY4Alt = 5;
    public static final int attrIndexY5Alt = 17;
    public static final int attrIndexZ0Alt = 18;
    public static final int attrIndexZ1Alt = 8;
    public static final int attrIndexZ2Alt = 8;
    public static final int attrIndexZ3Alt = 13;
    public static final int attrIndexZ4Alt = 6;
    public static final int attrIndexZ5Alt = 18;

    /**
     * Every array from here on holds its entries in strictly ascending order with no repeats
     * inside any one array; Arrays.binarySearch gives correct results only on sorted input, so an
     * entry added out of place would make such a lookup unreliable. colorAttrs has 29 entries,
     * positions 0 to 28, all from the larger range, and its run 2130968779 to 2130968784 also
     * appears in attrsH6.
     */
    public static final int[] colorAttrs = new int[]{
            2130968636, 2130968643, 2130968644, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783,
            2130968784, 2130968810, 2130968827, 2130968828, 2130968849, 2130968915, 2130968921, 2130968927,
            2130968928, 2130968930, 2130968943, 2130968958, 2130969064, 2130969104, 2130969127, 2130969142,
            2130969143, 2130969217, 2130969220, 2130969299, 2130969309
    };

    /**
     * A one-entry array whose value also opens attrsG1 and attrsT1; those are separate array
     * objects, so == between them is false and only Arrays.equals or an element check compares
     * their contents.
     */
    public static final int[] idAttrs = new int[]{
            16842931
    };

    /**
     * One entry, which is also the first entry of attrsE0.
     */
    public static final int[] textAttrs = new int[]{
            16843071
    };

    /**
     * Zero length: a loop over it runs no times and reading position 0 throws
     * ArrayIndexOutOfBoundsException; with no elements there is nothing in it a caller could
     * change.
     */
    public static final int[] emptyAttrs = new int[0];

    /**
     * Six entries; five of them, including its first two, also appear in colorAttrs, and only
     * 2130968746 does not.
     */
    public static final int[] paddingAttrs = new int[]{
            2130968636, 2130968643, 2130968746, 2130968915, 2130969220, 2130969309
    };

    public static final int[] marginAttrs = new int[]{
            2130968872, 2130968944
    };

    /**
     * Eight entries: one from the smaller range, 16842994, then seven from the larger; 16842994
     * also appears in attrsO4 and attrsL6.
     */
    public static final int[] sizeAttrs = new int[]{
            16842994, 2130968686, 2130968687, 2130969052, 2130969053, 2130969100, 2130969183, 2130969185
    };

    /**
     * The same six values in the same order as attrsK4, but a different array object: editing an
     * element of one leaves the other unchanged, and == between them is false.
     */
    public static final int[] strokeAttrs = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * Two entries; 16843161 is also the first entry of animAttrs and the only entry of attrsL4,
     * and 16842960 appears in attrsI3, attrsJ3 and attrsL6.
     */
    public static final int[] fontAttrs = new int[]{
            16842960, 16843161
    };

    public static final int[] animAttrs = new int[]{
            16843161, 16843849, 16843850, 16843851
    };

    /**
     * Eight entries, three from the smaller range first; 2130968849 also appears in colorAttrs,
     * iconAttrs, attrsR, attrsI1, attrsQ1, attrsX1, attrsL3 and attrsC4.
     */
    public static final int[] motionAttrs = new int[]{
            16842964, 16843919, 16844096, 2130968849, 2130968873, 2130969044, 2130969045, 2130969210
    };

    /**
     * Four entries in two adjacent pairs, 2130969204 and 2130969205, then 2130969207 and
     * 2130969208.
     */
    public static final int[] checkAttrs = new int[]{
            2130969204, 2130969205, 2130969207, 2130969208
    };

    public static final int[] sliderAttrs = new int[]{
            2130969042, 2130969043
    };

    public static final int[] chipAttrs = new int[]{
            16843033, 2130969196, 2130969297, 2130969298
    };

    /**
     * 16843074 is shared with attrsM4; the other three entries are the consecutive values
     * 2130969294 to 2130969296.
     */
    public static final int[] cardAttrs = new int[]{
            16843074, 2130969294, 2130969295, 2130969296
    };

    /**
     * Seven entries, all from the smaller range; its first value, 16842804, also opens themeAttrs,
     * attrsG0, attrsE3 and attrsD6.
     */
    public static final int[] dialogAttrs = new int[]{
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    /**
     * 21 entries, positions 0 to 20; its entries 2130968898, 2130968906, 2130969259 and 2130969286
     * are, in the same order, the last four entries of attrsS4b.
     */
    public static final int[] themeAttrs = new int[]{
            16842804, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635, 2130968832, 2130968833,
            2130968834, 2130968835, 2130968837, 2130968838, 2130968839, 2130968840, 2130968895, 2130968898,
            2130968906, 2130968977, 2130969046, 2130969259, 2130969286
    };

    /**
     * 125 entries, positions 0 to 124, the longest array here; only the first two are from the
     * smaller range, and much of the rest comes in runs of consecutive values such as 2130968576
     * to 2130968588.
     */
    public static final int[] viewAttrs = new int[]{
            16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968610, 2130968615, 2130968616, 2130968617, 2130968618, 2130968630, 2130968664, 2130968679,
            2130968680, 2130968681, 2130968682, 2130968683, 2130968689, 2130968690, 2130968710, 2130968717,
            2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968765,
            2130968766, 2130968773, 2130968791, 2130968818, 2130968823, 2130968824, 2130968829, 2130968831,
            2130968842, 2130968843, 2130968845, 2130968846, 2130968848, 2130968927, 2130968942, 2130969048,
            2130969049, 2130969050, 2130969051, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058,
            2130969059, 2130969060, 2130969061, 2130969062, 2130969116, 2130969117, 2130969118, 2130969126,
            2130969128, 2130969146, 2130969148, 2130969149, 2130969150, 2130969163, 2130969166, 2130969168,
            2130969169, 2130969193, 2130969194, 2130969229, 2130969270, 2130969272, 2130969273, 2130969274,
            2130969276, 2130969277, 2130969278, 2130969279, 2130969282, 2130969283, 2130969311, 2130969312,
            2130969313, 2130969314, 2130969336, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343,
            2130969344, 2130969345, 2130969346, 2130969347, 2130969348
    };

    public static final int[] gravityAttrs = new int[]{
            2130968637, 2130968647, 2130968649, 2130969090, 2130969107
    };

    /**
     * iconAttrs and attrsR both start with 2130968645 and 2130968849, and after those two they
     * share no entries.
     */
    public static final int[] iconAttrs = new int[]{
            2130968645, 2130968849, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968922
    };

    /**
     * 12 entries; besides 2130968849 it shares 2130968950, 2130968955, 2130968956, 2130968973 and
     * 2130969096 with attrsL3.
     */
    public static final int[] attrsR = new int[]{
            2130968645, 2130968849, 2130968950, 2130968953, 2130968955, 2130968956, 2130968959, 2130968971,
            2130968972, 2130968973, 2130968976, 2130969096
    };

    /**
     * 11 entries; its last two, 2130969170 and 2130969173, make up the whole of attrsY2 and appear
     * together in attrsG0, attrsQ1, attrsX1, attrsL2 and attrsG5 as well.
     */
    public static final int[] shapeAttrs = new int[]{
            16843840, 2130968645, 2130968655, 2130968656, 2130968657, 2130968658, 2130968660, 2130968661,
            2130968662, 2130969170, 2130969173
    };

    public static final int[] attrsD0 = new int[]{
            2130968622
    };

    /**
     * 13 entries: two smaller-range values first, the first matching textAttrs, then 2130968700 to
     * 2130968706 without 2130968703, and the run 2130968785 to 2130968789.
     */
    public static final int[] attrsE0 = new int[]{
            16843071, 16843072, 2130968700, 2130968701, 2130968702, 2130968704, 2130968705, 2130968706,
            2130968785, 2130968786, 2130968787, 2130968788, 2130968789
    };

    /**
     * 40 entries, positions 0 to 39: six from the smaller range, then 34 from the larger.
     */
    public static final int[] attrsG0 = new int[]{
            16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968713, 2130968714, 2130968716,
            2130968718, 2130968719, 2130968720, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726,
            2130968727, 2130968728, 2130968733, 2130968734, 2130968735, 2130968737, 2130968739, 2130968740,
            2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968863, 2130968920, 2130968931,
            2130968936, 2130969153, 2130969170, 2130969173, 2130969179, 2130969284, 2130969287
    };

    /**
     * Six entries; its last value, 2130969188, is also the last value of attrsQ2.
     */
    public static final int[] attrsU0 = new int[]{
            2130968712, 2130968729, 2130968730, 2130968731, 2130969186, 2130969188
    };

    /**
     * 16 entries, all from the larger range, including the consecutive run 2130968874 to
     * 2130968880.
     */
    public static final int[] attrsB1 = new int[]{
            2130968749, 2130968750, 2130968790, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878,
            2130968879, 2130968880, 2130969158, 2130969160, 2130969211, 2130969299, 2130969300, 2130969310
    };

    public static final int[] attrsC1 = new int[]{
            2130968987, 2130968988
    };

    /**
     * Three entries; 16843173 is also the first entry of attrsR1.
     */
    public static final int[] attrsD1 = new int[]{
            16843173, 16843551, 2130968623
    };

    public static final int[] attrsE1 = new int[]{
            16843015, 2130968684, 2130968691, 2130968692
    };

    public static final int[] attrsF1 = new int[]{
            2130968975, 2130969209
    };

    public static final int[] attrsG1 = new int[]{
            16842931, 2130968984, 2130968985, 2130968986, 2130969030, 2130969039, 2130969040
    };

    public static final int[] attrsH1 = new int[]{
            2130968628, 2130968629, 2130968650, 2130968751, 2130968836, 2130968911, 2130969192, 2130969290
    };

    public static final int[] attrsI1 = new int[]{
            2130968849, 2130968881, 2130968920, 2130969179, 2130969184
    };

    /**
     * Two entries; attrsF1b holds its first entry alone, as a separate array.
     */
    public static final int[] attrsN1 = new int[]{
            2130968653, 2130968654
    };

    /**
     * 16 entries, all from the larger range; 2130968645, 2130968646 and 2130968849 also appear in
     * attrsX1, and attrsJ6 ends with the first two of them.
     */
    public static final int[] attrsQ1 = new int[]{
            2130968645, 2130968646, 2130968663, 2130968849, 2130968863, 2130968888, 2130968889, 2130968920,
            2130968929, 2130969092, 2130969141, 2130969153, 2130969170, 2130969173, 2130969179, 2130969330
    };

    public static final int[] attrsF1b = new int[]{
            2130968653
    };

    public static final int[] attrsH1b = new int[]{
            2130968967, 2130969047
    };

    /**
     * Six consecutive values, 2130968899 to 2130968904.
     */
    public static final int[] attrsK1 = new int[]{
            2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904
    };

    /**
     * Ten entries: five from the smaller range, then five from the larger.
     */
    public static final int[] attrsL1 = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130968897, 2130968905, 2130968906, 2130968907,
            2130969319
    };

    public static final int[] attrsM1 = new int[]{
            16843017, 16843264, 2130968908
    };

    /**
     * 12 entries, all from the smaller range, including the run 16844048 to 16844051.
     */
    public static final int[] attrsQ1b = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };

    public static final int[] attrsR1 = new int[]{
            16843173, 16844052
    };

    /**
     * Nine entries, five from the smaller range first; 16842948 also appears in attrsK3b and is
     * the only entry of attrsK6.
     */
    public static final int[] attrsS1 = new int[]{
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968828, 2130968830, 2130969095, 2130969177
    };

    public static final int[] attrsT1 = new int[]{
            16842931, 16842996, 16842997, 16843137
    };

    public static final int[] attrsU1 = new int[]{
            16843436, 16843437
    };

    /**
     * Four consecutive values, 2130968638 to 2130968641.
     */
    public static final int[] attrsV1 = new int[]{
            2130968638, 2130968639, 2130968640, 2130968641
    };

    /**
     * Five consecutive values, 2130969067 to 2130969071.
     */
    public static final int[] attrsW1 = new int[]{
            2130969067, 2130969068, 2130969069, 2130969070, 2130969071
    };

    /**
     * 20 entries, positions 0 to 19; its first four, 16843191 to 16843194, are also the first four
     * of attrsA2, and its last two match the last two of attrsL2.
     */
    public static final int[] attrsX1 = new int[]{
            16843191, 16843192, 16843193, 16843194, 16843237, 2130968645, 2130968646, 2130968798, 2130968849,
            2130968930, 2130968932, 2130968933, 2130968934, 2130968937, 2130968938, 2130969153, 2130969170,
            2130969173, 2130969213, 2130969214
    };

    public static final int[] attrsQ2 = new int[]{
            2130968711, 2130969188
    };

    /**
     * Nine entries: one from the smaller range, then the runs 2130968811 to 2130968814 and
     * 2130969349 to 2130969351 on either side of 2130969147.
     */
    public static final int[] attrsR2 = new int[]{
            16843277, 2130968811, 2130968812, 2130968813, 2130968814, 2130969147, 2130969349, 2130969350,
            2130969351
    };

    public static final int[] attrsA2 = new int[]{
            16843191, 16843192, 16843193, 16843194, 2130968951, 2130968960, 2130968961, 2130968968,
            2130968969, 2130968973
    };

    public static final int[] attrsL2 = new int[]{
            16843237, 2130968703, 2130968713, 2130968715, 2130969153, 2130969170, 2130969173, 2130969206,
            2130969213, 2130969214
    };

    /**
     * Two entries; the second, 2130969331, is the only entry of both attrsW2 and attrsN4, which
     * are separate arrays holding that same single value.
     */
    public static final int[] attrsT2 = new int[]{
            2130968691, 2130969331
    };

    public static final int[] attrsW2 = new int[]{
            2130969331
    };

    public static final int[] attrsY2 = new int[]{
            2130969170, 2130969173
    };

    /**
     * attrsE3 holds these two values with 16842804 placed in front.
     */
    public static final int[] attrsB3 = new int[]{
            16844159, 2130969046
    };

    /**
     * Three entries; ascending order puts 16842804 first, ahead of the two values it shares with
     * attrsB3.
     */
    public static final int[] attrsE3 = new int[]{
            16842804, 16844159, 2130969046
    };

    /**
     * Six entries, all from the smaller range; five of them also appear in attrsJ3, and only
     * 16843232 does not.
     */
    public static final int[] attrsI3 = new int[]{
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    /**
     * 23 entries, positions 0 to 22: thirteen from the smaller range first, then ten from the
     * larger.
     */
    public static final int[] attrsJ3 = new int[]{
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968624, 2130968778,
            2130968937, 2130968938, 2130969108, 2130969176, 2130969315
    };

    /**
     * Nine entries: 16842926, which also appears in viewAttrs, then the run 16843052 to 16843057
     * and two larger values.
     */
    public static final int[] attrsK3 = new int[]{
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969140, 2130969215
    };

    /**
     * 21 entries, positions 0 to 20; the three smaller-range values come first, and 16843039 among
     * them is also in attrsG0, attrsP3 and attrsC4.
     */
    public static final int[] attrsL3 = new int[]{
            16842964, 16842973, 16843039, 2130968849, 2130968914, 2130968950, 2130968952, 2130968954,
            2130968955, 2130968956, 2130968957, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964,
            2130968965, 2130968966, 2130968970, 2130968973, 2130969096
    };

    /**
     * Three entries; 16843126 also appears in attrsJ4.
     */
    public static final int[] attrsH3 = new int[]{
            16843126, 16843465, 2130969111
    };

    public static final int[] attrsI3b = new int[]{
            2130969203
    };

    public static final int[] attrsJ3b = new int[]{
            2130969112, 2130969115
    };

    /**
     * 12 entries, three from the smaller range first, then the run 2130968890 to 2130968894.
     */
    public static final int[] attrsK3b = new int[]{
            16842948, 16842987, 16842993, 2130968890, 2130968891, 2130968892, 2130968893, 2130968894,
            2130968983, 2130969152, 2130969191, 2130969197
    };

    public static final int[] attrsL3b = new int[]{
            2130968946
    };

    public static final int[] attrsN3 = new int[]{
            2130968659
    };

    /**
     * 17 entries, positions 0 to 16, four from the smaller range first.
     */
    public static final int[] attrsP3 = new int[]{
            16842970, 16843039, 16843296, 16843364, 2130968739, 2130968774, 2130968815, 2130968912,
            2130968939, 2130968982, 2130969144, 2130969145, 2130969161, 2130969162, 2130969216, 2130969221,
            2130969337
    };

    /**
     * Ten entries spanning 2130968793 to 2130968803; 2130968798 is not among them and appears in
     * attrsX1.
     */
    public static final int[] attrsQ3 = new int[]{
            2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968799, 2130968800, 2130968801,
            2130968802, 2130968803
    };

    public static final int[] attrsB4 = new int[]{
            2130969189, 2130969190
    };

    public static final int[] attrsC4 = new int[]{
            16843039, 2130968608, 2130968626, 2130968642, 2130968849, 2130969088
    };

    /**
     * Five entries; its last value, 2130969127, also appears in colorAttrs and attrsH6.
     */
    public static final int[] attrsJ4 = new int[]{
            16842930, 16843126, 16843131, 16843362, 2130969127
    };

    /**
     * Holds the same six values as strokeAttrs in the same order; the two arrays are declared
     * separately and change independently.
     */
    public static final int[] attrsK4 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    public static final int[] attrsL4 = new int[]{
            16843161
    };

    /**
     * 14 entries: three from the smaller range, then eleven from the larger, including the runs
     * 2130969291 to 2130969293 and 2130969316 to 2130969318.
     */
    public static final int[] attrsM4 = new int[]{
            16843044, 16843045, 16843074, 2130969182, 2130969195, 2130969225, 2130969226, 2130969230,
            2130969291, 2130969292, 2130969293, 2130969316, 2130969317, 2130969318
    };

    public static final int[] attrsN4 = new int[]{
            2130969331
    };

    /**
     * Three entries, all from the smaller range; 16842754 also opens attrsJ3.
     */
    public static final int[] attrsO4 = new int[]{
            16842754, 16842994, 16843087
    };

    /**
     * 25 entries spanning 2130969233 to 2130969258 with only 2130969255 absent, so position i
     * holds 2130969233 + i up to position 21 and 2130969234 + i after it; for example position 22
     * holds 2130969256.
     */
    public static final int[] attrsS4 = new int[]{
            2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240,
            2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248,
            2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969256, 2130969257,
            2130969258
    };

    /**
     * 16 entries: twelve from the smaller range, then four from the larger that also appear, in
     * the same order, in themeAttrs.
     */
    public static final int[] attrsS4b = new int[]{
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968898, 2130968906, 2130969259, 2130969286
    };

    /**
     * 50 entries, positions 0 to 49, all but the first two from the larger range; runs of
     * consecutive values sit inside it, such as 2130968669 to 2130968678 and 2130969198 to
     * 2130969202.
     */
    public static final int[] attrsG5 = new int[]{
            16842906, 16843088, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674,
            2130968675, 2130968676, 2130968677, 2130968678, 2130968804, 2130968805, 2130968806, 2130968807,
            2130968808, 2130968809, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860,
            2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968916, 2130968917,
            2130968918, 2130968919, 2130968923, 2130968924, 2130968925, 2130968926, 2130969119, 2130969120,
            2130969121, 2130969122, 2130969123, 2130969170, 2130969173, 2130969198, 2130969199, 2130969200,
            2130969201, 2130969202
    };

    /**
     * Three entries: 16842804, then the adjacent pair 2130968861 and 2130968862.
     */
    public static final int[] attrsD6 = new int[]{
            16842804, 2130968861, 2130968862
    };

    /**
     * 30 entries, positions 0 to 29: two from the smaller range, the second matching the second
     * entry of attrsE0, then 28 from the larger, ending in the run 2130969301 to 2130969308.
     */
    public static final int[] attrsH6 = new int[]{
            16842927, 16843072, 2130968685, 2130968747, 2130968748, 2130968779, 2130968780, 2130968781,
            2130968782, 2130968783, 2130968784, 2130969064, 2130969065, 2130969089, 2130969096, 2130969102,
            2130969103, 2130969127, 2130969217, 2130969218, 2130969219, 2130969299, 2130969301, 2130969302,
            2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308
    };

    /**
     * Five entries; 16842970 also appears in attrsP3.
     */
    public static final int[] attrsI6 = new int[]{
            16842752, 16842970, 2130969113, 2130969114, 2130969288
    };

    /**
     * Three entries: 16842964, which also opens motionAttrs and attrsL3, then 2130968645 and
     * 2130968646.
     */
    public static final int[] attrsJ6 = new int[]{
            16842964, 2130968645, 2130968646
    };

    /**
     * One entry, a value also found in attrsS1 and attrsK3b.
     */
    public static final int[] attrsK6 = new int[]{
            16842948
    };

    /**
     * Three entries from the smaller range; 16842960 also appears in fontAttrs, and the last two,
     * 16842994 and 16842995, are adjacent values.
     */
    public static final int[] attrsL6 = new int[]{
            16842960, 16842994, 16842995
    };
}

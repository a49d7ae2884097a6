/*
 * Constant text tables shared by the menus and screens, plus a checksum over three groups of
 * lines. isLicensed is true only when all three sums match the stored constants, so editing
 * creditLines, registerLines or licenseLines changes its result. An empty entry such as the second
 * item of menuItems is hidden when passed to Menu.setItems.
 */
package com.calnozo.jifrac;

//------------------------------------------------------------------
// Frequently used strings

final class Strings {

    private Strings() {}

    static final int[] checksums = {
        11836, 11051, 3165};

    static final String[] licenseLines = {
                                         "", "UNREGISTERED", "Licensed to:"};

    static final String[] hudLabels = {
                                      "Scr", "Bonus", "Remn", "Place"};

    static final String[] monthNames = {
                                       "JA", "FE", "MR", "AP", "MY", "JN", "JL", "AU",
                                       "SE", "OC", "NV", "DE"};

    static final String[] menuItems = {"Start Game", "", "Scores & Codes", "Settings", "About iFrac"};
    static final String[] settingLabels = {"Start level:",
                                          "'Dirty' layers:", "Sound:", "Volume:", "Del. drop:"};
    static final String[] soundModes = {"Off", "Normal", "Annoying"};
    static final String[] volumeNames = {"Low", "Average", "High"};

    static final String[] creditLines = {
                                        "1990:JohnSample", "and Jane Example", "Current:A.Person",
                                        "\rcontact@studio.example", "\rwww.studio.example"};

    static final String[] registerLines = {
                                          "Register iFrac at", "\rwww.handandgo.com", "See iFRAC manual",
                                          "for the advantages", "of registration."};

    static final String[] thankYouLines = {
                                          "-!User name & code", "-are recorded.", "Please quit and",
                                          "restart iFrac.", "Thank you. Enjoy"};

    static final String yesNo[] = {"No", "Yes"};

    static final String statLabels[] = {"Score:", "Layers:", "Blocks:", "Sound:", "Volume:",
            "Delayed drop:"};

    /**
     * Seeds RandomUtil with key + 200, then XORs each character with the low 8 bits of the next
     * RandomUtil value and sums the results. The result therefore depends on every character and
     * on key, and the call resets the shared RandomUtil sequence.
     */
    static int checksum(String[] lines, int key) {

        int i, limit = lines.length, sig = 0, value;

        RandomUtil.seed(key + 200);

        for (i = 0; i < limit; i++) {
            for (int j = 0, len = lines[i].length(); j < len; j++) {
                value = lines[i].charAt(j) ^ (RandomUtil.nextRandomInt() & 0xFF);
                sig += value;
            }
        }
        return sig;
    }

    static boolean isLicensed() {

        return (checksum(creditLines, 1) == checksums[0]) &&
               (checksum(registerLines, 2) == checksums[1]) &&
               (checksum(licenseLines, 3) == checksums[2]);
    }
}

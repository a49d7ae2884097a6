package com.calnozo.jifrac;

//------------------------------------------------------------------
class ScoreEntry {

    /**
     * Plain holder pairing a score with its rank.
     */
    int score;
    short rank;

    ScoreEntry(int newScore, short newRank) {

        score = newScore;
        rank = newRank;
    }
}

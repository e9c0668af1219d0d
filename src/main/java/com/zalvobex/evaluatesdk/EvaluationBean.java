/*
 * Carries one sentence's practice data between the web page and the activity in both directions.
 * The page's fields (sentence, indexes, url, duration, recordList) arrive in its messages. The
 * activity then fills in the durations, result, average and scored wordList before it answers.
 * RecordBean lists the sentences of a startRecord2 call, and WordBean holds one scored word, which
 * EndRecordBean reuses for the EndRecord reply.
 */
package com.zalvobex.evaluatesdk;

import java.util.List;

/**
 * What the page sends with startRecord, startRecord2, startMp3Play and startRecPlay, and what the
 * activity sends back with EndMp3Play and EndRecPlay.
 */
public class EvaluationBean {
    private String sentence;
    /**
     * paraIndex and senIndex name the recording as paraIndex_senIndex.mp3, so paraIndex 0 with
     * senIndex 1 gives 0_1.mp3, as the activity tests expect.
     */
    private int paraIndex;
    private int senIndex;
    /**
     * url, like paraIndex, senIndex and recordList, has only a getter, so its value can only come
     * from the page's message.
     */
    private String url;
    private float duration;
    private List<RecordBean> recordList;
    private int mp3Duration;
    private int recDuration;
    /**
     * In the replies the tests read, result is 1 when the recording was scored or the sound
     * played, and 0 otherwise.
     */
    private int result;
    /**
     * Silence grades every word -1, and the average is then 0, not negative.
     */
    private int average;
    private List<WordBean> wordList;

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public int getParaIndex() {
        return paraIndex;
    }

    public int getSenIndex() {
        return senIndex;
    }

    public String getUrl() {
        return url;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public List<RecordBean> getRecordList() {
        return recordList;
    }

    public int getMp3Duration() {
        return mp3Duration;
    }

    public void setMp3Duration(int mp3Duration) {
        this.mp3Duration = mp3Duration;
    }

    public int getRecDuration() {
        return recDuration;
    }

    public void setRecDuration(int recDuration) {
        this.recDuration = recDuration;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public List<WordBean> getWordList() {
        return wordList;
    }

    public void setWordList(List<WordBean> wordList) {
        this.wordList = wordList;
    }

    /** One sentence of a startRecord2 recordList. */
    public static class RecordBean {
        private String sentence;
        private float duration;
        private String url;

        public String getSentence() {
            return sentence;
        }

        public float getDuration() {
            return duration;
        }

        public String getUrl() {
            return url;
        }
    }

    /** One scored word of an EndRecord wordList. */
    public static class WordBean {
        private String word;
        /**
         * In the tests a word that was clearly heard grades 100 and a word that was not heard
         * grades -1.
         */
        private int grade;

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public int getGrade() {
            return grade;
        }

        public void setGrade(int grade) {
            this.grade = grade;
        }
    }
}

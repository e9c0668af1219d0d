/*
 * The reply sent to the page once a recording has been scored. It is only written through setters
 * and then serialized, so its field names are the keys the page reads. url is a list because
 * startRecord2 scores several sentences as one recording. Two sentences with a.mp3 and b.mp3 give
 * ["a.mp3","b.mp3"], while a single startRecord gives a one-element list.
 */
package com.zalvobex.evaluatesdk.Utils;

import com.zalvobex.evaluatesdk.EvaluationBean;

import java.util.List;

/** The EndRecord message: a scored recording. */
public class EndRecordBean {
    private List<String> url;
    private String sentence;
    private int average;
    private int mp3Duration;
    private int recDuration;
    private int result;
    private List<EvaluationBean.WordBean> wordList;
    private int senIndex;
    private int paraIndex;

    public void setUrl(List<String> url) {
        this.url = url;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public void setMp3Duration(int mp3Duration) {
        this.mp3Duration = mp3Duration;
    }

    public void setRecDuration(int recDuration) {
        this.recDuration = recDuration;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setWordList(List<EvaluationBean.WordBean> wordList) {
        this.wordList = wordList;
    }

    public void setSenIndex(int senIndex) {
        this.senIndex = senIndex;
    }

    public void setParaIndex(int paraIndex) {
        this.paraIndex = paraIndex;
    }
}

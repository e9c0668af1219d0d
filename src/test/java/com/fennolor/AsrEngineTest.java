/*
 * Exercises AsrEngine through its public calls inside Robolectric. The setup loads the library,
 * grants StandInLicence and creates the engine with the data file that FileUtils.copyData puts in
 * app storage. score() follows the order a scoring needs: loadGrammar, start, then processData,
 * with results read afterwards. The tests cover licence and data failures, the state after
 * destroy, word, pinyin and phone details, parsing of a single detail record, and grammars built
 * from files, using sample arrays from Screen.speech.
 */
package com.fennolor;

import com.zalvobex.evaluatesdk.Screen;
import com.zalvobex.evaluatesdk.Utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsrEngineTest {
    private final File folder = RuntimeEnvironment.getApplication().getCacheDir();
    private final AsrEngine engine = new AsrEngine();

    @Before
    public void createWithTheLicence() {
        // initialize must succeed before create; AsrEngineWithoutItsLibraryTest shows create
        // failing without it.
        assertTrue(AsrEngine.initialize());
        StandInLicence.grant(true);
        assertTrue(engine.create(folder.getPath(), FileUtils.copyData(RuntimeEnvironment.getApplication())));
    }

    private void score(String grammar, short[] samples) {
        assertTrue(engine.loadGrammar(grammar, 2052, false));
        assertTrue(engine.start());
        assertTrue(engine.processData(samples));
    }

    @Test
    public void theLicenceTheDataAndTheLifecycle() {
        // With the licence refused, create fails even with good data; with it granted, a missing
        // data path fails as well.
        StandInLicence.grant(false);
        String data = FileUtils.copyData(RuntimeEnvironment.getApplication());
        assertFalse(new AsrEngine().create("", data));
        StandInLicence.grant(true);
        assertFalse(new AsrEngine().create("", data + ".missing"));

        assertTrue(engine.create(folder.getPath(), data));
        assertTrue(engine.setParameter(3, 5000));
        assertTrue(engine.start());
        assertTrue(engine.stop());
        assertTrue(engine.reset());
        assertTrue(engine.destroy());

        // After destroy every call fails or gives its empty value (false, -1, 0 or null), so a
        // released engine shows itself by start returning false, which EvaluateActivityTest relies
        // on.
        assertFalse(engine.destroy());
        assertFalse(engine.start());
        assertFalse(engine.processData(new short[]{1}));
        assertFalse(engine.loadGrammar("a", 2052, false));
        assertEquals(-1, engine.getConfidence());
        assertEquals(0, engine.getWordNum());
        assertNull(engine.getWordScoreDetail());
        assertEquals("hhrecReader stand-in 1.0", AsrEngine.getVersion());
    }

    @Test
    public void resultsFollowTheVoicedFrames() throws Exception {
        // Grammar words are comma-separated, so "Good,morning" gives two words.
        score("Good,morning", Screen.speech(true, true, false, true));
        assertEquals(1, engine.getResultCount());
        assertEquals(2, engine.getWordNum());
        assertEquals(0.2f, engine.getSpeechBegin(), 1e-4);
        assertEquals(0.6f, engine.getSpeechEnd(), 1e-4);
        assertEquals(100, engine.getWordScore(0));
        assertEquals(50, engine.getWordScore(1));
        // The confidence of 75 is the mean of the word scores 100 and 50.
        assertEquals(75, engine.getConfidence());
        assertEquals(0.4f, engine.getWordBeginTime(1), 1e-4);
        assertEquals(0.6f, engine.getWordEndTime(1), 1e-4);
        assertEquals("morning", engine.getWordStr(1));
        assertEquals("Good", engine.getFirstWordStr());
        // Out-of-range indexes such as 2 or -1 give a score of -1 and a null word rather than
        // throwing.
        assertEquals(-1, engine.getWordScore(2));
        assertEquals(-1, engine.getWordScore(-1));
        assertNull(engine.getWordStr(2));

        // There is no utterance path until setUtteranceOption is called, and the file is written
        // at stop.
        assertNull(engine.getUtterancePath());
        assertTrue(engine.setUtteranceOption(1, "utterance.pcm"));
        assertTrue(engine.stop());
        byte[] saved = Files.readAllBytes(new File(engine.getUtterancePath()).toPath());
        // The saved file holds the raw samples at 2 bytes each, so its length is twice the sample
        // count.
        assertEquals(2 * Screen.speech(true, true, false, true).length, saved.length);

        assertTrue(engine.start());
        // 16000 zero samples, one second of silence at 16 kHz, give no result: a count of 0,
        // speech begin -1.0 and null details.
        assertTrue(engine.processData(new short[16000]));
        assertEquals(0, engine.getResultCount());
        assertEquals(-1.0f, engine.getSpeechBegin(), 0);
        assertNull(engine.getWordScoreDetail());
    }

    @Test
    public void detailsOfWordsPinyinAndPhones() {
        score("ni,hao", Screen.speech(true, true));
        AsrEngine.WordScore[] words = engine.getWordScoreDetail();
        assertEquals(2, words.length);
        assertEquals("hao", words[1].mWord);
        assertEquals(100, words[1].mScore);
        assertEquals(0.3f, words[1].mBeginTime, 1e-4);
        assertEquals(0.4f, words[1].mEndTime, 1e-4);

        AsrEngine.PinyinScore[] pinyin = engine.getPinyinScoreDetail();
        assertEquals(2, pinyin.length);
        assertEquals(1, pinyin[1].mWordIndex);
        assertEquals("hao", pinyin[1].mPinYin);

        AsrEngine.PhoneScore[] phones = engine.getPhoneScoreDetail();
        // There are five phones, two for "ni" and three for "hao", so phones[3] is "a", the second
        // phone of word 1.
        assertEquals(5, phones.length);
        assertEquals("a", phones[3].mPhone);
        assertEquals(1, phones[3].mWordIndex);
        // The word "hao" runs from 0.3 to 0.4 s and its three phones share that time evenly, so
        // "a" begins a third of 0.1 s after 0.3.
        assertEquals(0.3f + 0.1f / 3, phones[3].mBeginTime, 1e-4);
    }

    @Test
    public void aMalformedDetailRecordIsRejected() throws Exception {
        // createWordScore is private, so it is reached through reflection. It fills the word from
        // the parser's bytes at the given offset and here returns 19, the length of the whole
        // record.
        Method create = AsrEngine.class.getDeclaredMethod("createWordScore", AsrEngine.WordScore.class, ByteParser.class, int.class);
        create.setAccessible(true);
        // The record is 16 bytes of fixed fields followed by 3 name bytes, of which the third is
        // left 0.
        byte[] record = new byte[16 + 3];
        record[0] = 0x10;
        record[1] = 0x27;
        record[16] = 'n';
        record[17] = 'i';
        AsrEngine.WordScore word = new AsrEngine.WordScore();
        assertEquals(19, create.invoke(engine, word, new ByteParser(record), 0));
        assertEquals("ni", word.mWord);
        assertEquals(1.0f, word.mBeginTime, 1e-4);

        // With that third name byte set to 'x' the record is refused with 0, and read from offset
        // 2 it gives -1.
        record[18] = 'x';
        assertEquals(0, create.invoke(engine, word, new ByteParser(record), 0));
        assertEquals(-1, create.invoke(engine, word, new ByteParser(record), 2));
    }

    @Test
    public void grammarsOpenOneAtATimeAndAnEmptyOneIsRefused() throws Exception {
        // An empty grammar is refused, and while no grammar is open both closeGrammar and
        // addGrammar fail.
        assertFalse(engine.loadGrammar("", 2052, false));
        assertFalse(engine.openGrammar(""));
        assertFalse(engine.closeGrammar());
        assertFalse(engine.addGrammar(0, "c", 2052, false));

        File file = new File(folder, "grammar.txt");
        Files.write(file.toPath(), "apple,pear".getBytes(StandardCharsets.UTF_8));
        assertTrue(engine.openGrammar(file.getPath()));
        // Only one grammar can be open, so opening a second one fails until closeGrammar.
        assertFalse(engine.openGrammar(file.getPath()));
        // addGrammar appends "plum" to the open list, and saveGrammar writes the joined list
        // "apple,pear,plum".
        assertTrue(engine.addGrammar(0, "plum", 2052, false));
        File saved = new File(folder, "saved.txt");
        assertTrue(engine.saveGrammar(saved.getPath()));
        assertArrayEquals("apple,pear,plum".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(saved.toPath()));

        // Once activated, the file's grammar is the one scored, so three voiced words are read as
        // apple, pear and plum.
        assertTrue(engine.activateGrammar());
        assertTrue(engine.start());
        assertTrue(engine.processData(Screen.speech(true, true, true)));
        assertEquals(3, engine.getWordNum());
        assertEquals("plum", engine.getWordStr(2));
        assertTrue(engine.closeGrammar());
        // After closeGrammar nothing is left to activate, and opening a file that does not exist
        // fails.
        assertFalse(engine.activateGrammar());
        assertFalse(engine.openGrammar(new File(folder, "none.txt").getPath()));
    }
}

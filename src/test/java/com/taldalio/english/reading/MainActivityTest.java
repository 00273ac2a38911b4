/*
 * Robolectric tests that drive MainActivity as a user would: they start it, find views by their
 * exact text, click them or the nearest clickable ancestor, tap body words through their
 * ClickableSpans and type into EditTexts. They then check the visible texts, the latest toast, and
 * the JSON state the app keeps under key "json" in the "reading_state" preferences. The screen
 * helpers read a showing dialog before the activity window. Each click or typing drains the main
 * looper, so posted work has run before an assertion. Tests needing prior progress write that JSON
 * with seed() before start(), and a second start() shows what survives a restart.
 */
package com.taldalio.english.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app seeing only the framework's assets, so that articles.json is missing. */
    public static class NoAssets extends MainActivity {
        /**
         * Resources.getSystem() holds only framework resources, so opening articles.json through
         * this manager fails, and the shelf shows the error and empty-shelf lines asserted below.
         */
        @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
    }

    /** v and the views under it that are not hidden. */
    static List<View> views(View v, List<View> out) {
        // GONE and INVISIBLE both end the walk here, so nothing under a hidden parent is
        // collected. Order is depth-first, parent before children, and find, type and the indexOf
        // pairings in the tests depend on it.
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Buttons and EditTexts are TextViews too, so their labels and contents appear in this list in
     * layout order. Tests read a label's value as the next entry, indexOf(label) + 1.
     */
    static List<String> texts(View v, List<String> out) {
        for (View x : views(v, new ArrayList<>())) if (x instanceof TextView) out.add(((TextView) x).getText().toString());
        return out;
    }

    /**
     * Every call builds a new activity, which reads whatever state the preferences hold at that
     * moment; the restart test relies on this.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static void seed(String json) {
        // commit() writes synchronously, so the state is stored before the next start() creates
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("reading_state", 0).edit().putString("json", json).commit();
    }

    static JSONObject saved() throws Exception {
        // The "{}" default makes a never-saved state an empty object, so has() checks return false
        // instead of the parse failing.
        return new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("reading_state", 0).getString("json", "{}"));
    }

    /** The open dialog's views, else the activity's. */
    static View screen(MainActivity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, for example after a word card's close
        // button, so isShowing sends lookups back to the activity.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    static List<String> shown(MainActivity a) { return texts(screen(a), new ArrayList<>()); }

    /**
     * Only the most recent toast is checked, so earlier messages in the same step are not seen.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Runs the main-looper tasks that are due now; delayed work needs idleFor, as the read-all
     * test does.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static List<View> all(MainActivity a, String text) {
        List<View> out = new ArrayList<>();
        for (View v : views(screen(a), new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) out.add(v);
        return out;
    }

    /** The last view showing text, so a tab label wins over a page title of the same name. */
    static View find(MainActivity a, String text) {
        List<View> found = all(a, text);
        // The failure message lists every visible text, showing what the screen held instead.
        assertFalse(text + " not in " + shown(a), found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** Clicks the view showing text, or the nearest ancestor that takes clicks. */
    static void tap(MainActivity a, String text) {
        View v = find(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling here means saves, toasts and rebuilt views are finished before the caller
        // asserts.
        idle();
    }

    /** The reader's body, the text whose words take taps. */
    static TextView body(MainActivity a) {
        // Only the activity window is searched, so the body is still found while a word-card
        // dialog covers it.
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned
                    && ((Spanned) ((TextView) v).getText()).getSpans(0, 1, ClickableSpan.class).length > 0) return (TextView) v;
        fail("no reader body");
        // Unreachable, because fail throws; it exists only to satisfy the compiler.
        return null;
    }

    /** Taps a word in the reader's body, as its ClickableSpan does. */
    static void word(MainActivity a, String w) {
        TextView v = body(a);
        Spanned s = (Spanned) v.getText();
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class))
            if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().equals(w)) { c.onClick(v); idle(); return; }
        fail("no word " + w);
    }

    /** The body's highlighted text, empty when nothing is. */
    static String highlighted(MainActivity a) {
        Spanned s = (Spanned) body(a).getText();
        String out = "";
        for (BackgroundColorSpan b : s.getSpans(0, s.length(), BackgroundColorSpan.class))
            out += s.subSequence(s.getSpanStart(b), s.getSpanEnd(b));
        return out;
    }

    static void type(MainActivity a, int nth, String text) {
        int i = 0;
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof EditText && i++ == nth) { ((EditText) v).setText(text); idle(); return; }
        fail("no text box " + nth);
    }

    @Test public void startShowsShelfWithFiveTabs() {
        MainActivity a = start();
        List<String> shown = shown(a);
        for (String tab : new String[]{"书架", "生词", "复习", "统计", "我"}) assertTrue(shown + " lacks " + tab, shown.contains(tab));
    }

    @Test public void missingArticlesJsonIsReportedOnTheShelf() {
        MainActivity a = Robolectric.buildActivity(NoAssets.class).setup().get();
        List<String> shown = shown(a);
        assertTrue(shown.toString(), shown.contains("数据未就绪：articles.json 读取失败：articles.json"));
        assertTrue(shown.contains("书架还是空的，文章数据组装后会出现在这里。"));
    }

    @Test public void shelfGroupsByBandAndSearchFiltersByTitleOrAuthor() {
        MainActivity a = start();
        List<String> shown = shown(a);
        assertTrue(shown.toString(), shown.contains("一级（2 篇）") && shown.contains("二级（1 篇）"));
        assertTrue(shown.contains("课程编写组 · 《自编短文》 · 自家课程原创 · 4 句 · 1 题"));
        // The search ignores case: "CAT" still finds "The Lost Cat". The author-name search below
        // finds My Morning by its author line.
        type(a, 0, "CAT");
        assertTrue(shown(a).contains("The Lost Cat"));
        assertFalse(shown(a).contains("My Morning"));
        type(a, 0, "课程编写");
        assertTrue(shown(a).contains("My Morning"));
        type(a, 0, "zebra");
        assertTrue(shown(a).contains("没有搜到，换个标题或作者名试试。"));
    }

    @Test public void tappedWordShowsItsEntryAndCanBeKeptAndDropped() throws Exception {
        MainActivity a = start();
        tap(a, "My Morning");
        word(a, "studies");
        List<String> shown = shown(a);
        // Tapping the inflected "studies" opens the entry for "study", and only the recording this
        // entry has gets a play button.
        assertTrue(shown.toString(), shown.contains("study") && shown.contains("英式 /ˈstʌdi/") && shown.contains("v. 学习；研究"));
        assertTrue(shown.contains("▶ 英式真人") && !shown.contains("▶ 美式真人") && !shown.contains("▶ 合成"));
        assertTrue(shown.contains("原句：My sister studies at the table while I cook eggs."));
        tap(a, "☆ 收藏生词");
        assertEquals("已收藏：study", toast());
        // A kept word records the article it came from, here a1.
        assertEquals("a1", saved().getJSONObject("favs").getJSONObject("study").getString("articleId"));
        assertEquals("studies", highlighted(a));
        word(a, "studies");
        // Tapping an already kept word offers to update its sentence, and doing so leaves its
        // level at 0.
        tap(a, "已收藏（更新原句）");
        assertEquals(0, saved().getJSONObject("favs").getJSONObject("study").getInt("level"));
        word(a, "studies");
        tap(a, "取消收藏");
        assertEquals("已取消收藏", toast());
        assertFalse(saved().getJSONObject("favs").has("study"));
        // A word missing from the dictionary can still be kept.
        word(a, "eggs");
        assertTrue(shown(a).contains("词典里还没收这个词。仍可收藏，之后在生词页复习。"));
        tap(a, "☆ 收藏生词");
        assertEquals("已收藏：eggs", toast());
        word(a, "shining");
        assertTrue(shown(a).contains("这个词暂无录音。"));
    }

    @Test public void lookupFindsInflectedFormsThroughItsRules() {
        MainActivity a = start();
        // Each row gives the article, the form tapped in its body, and the headword the card must
        // show.
        String[][] cases = {
                {"My Morning", "studies", "study"}, {"My Morning", "walked", "walk"}, {"My Morning", "shining", "shine"},
                {"My Morning", "Today", "today"}, {"The Lost Cat", "running", "run"}, {"A Small Garden", "carried", "carry"},
                {"A Small Garden", "tomatoes", "tomato"}, {"A Small Garden", "ripest", "ripe"}, {"A Small Garden", "taller", "tall"}};
        for (String[] c : cases) {
            // Back goes to the shelf before each article is opened again.
            a.onBackPressed();
            tap(a, c[0]);
            word(a, c[1]);
            assertTrue(c[1] + " → " + shown(a), shown(a).contains(c[2]));
            // Closes the word card so the next back press acts on the reader.
            tap(a, "关闭");
        }
    }

    @Test public void sentenceButtonsOpenTheirDetailAndExplainModeToggles() {
        MainActivity a = start();
        tap(a, "My Morning");
        assertEquals("", highlighted(a));
        // "1" is the first sentence's button. Its detail shows the translation and key words and
        // highlights that sentence in the body.
        tap(a, "1");
        List<String> shown = shown(a);
        assertTrue(shown.toString(), shown.contains("第 1 句") && shown.contains("我每天早上七点起床。"));
        assertTrue(shown.contains("重点词：get up 起床；every morning 每天早上") && shown.contains("▶ 朗读这一句（合成音）"));
        assertEquals("I get up at seven every morning.", highlighted(a));
        // Sentence 3 has no audio, so its detail has no read-aloud button.
        tap(a, "3");
        assertTrue(shown(a).contains("这一句暂无音频。"));
        assertFalse(shown(a).contains("▶ 朗读这一句（合成音）"));
        tap(a, "精讲模式");
        assertTrue(shown(a).contains("收起精讲") && shown(a).contains("4. The sun was shining on the road."));
        // In explain mode every sentence has its own back-to-text link. Index 1 is the second
        // sentence's link, so the second sentence gets highlighted.
        all(a, "↑ 回正文看这句").get(1).performClick();
        assertEquals("My sister studies at the table while I cook eggs.", highlighted(a));
        tap(a, "收起精讲");
        assertTrue(shown(a).contains("精讲模式"));
        assertFalse(shown(a).contains("收起精讲"));
    }

    /** What the shadow player is given for an asset: its offset inside the package, plus skip. */
    static DataSource clip(MainActivity a, String path, long skip) throws Exception {
        return DataSource.toDataSource(String.valueOf(a.getAssets().openFd(path).getStartOffset() + skip));
    }

    @Test public void readAllPlaysEachSentenceWithAudioInTurnAndSingleClipsPlayTheirAsset() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // The transform reduces each file-descriptor source to its offset string, so played
        // sources compare equal to clip() results. The provider logs every source and gives each
        // 500 ms, so 600 ms of idling lets one clip finish.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(500, 0); });
        MainActivity a = start();
        tap(a, "My Morning");
        tap(a, "▶ 全篇连读");
        assertTrue(shown(a).contains("■ 停止连读"));
        // Three rounds because only sentences 1, 2 and 4 have clips; read-all skips sentence 3.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList(clip(a, "audio/a1_1.mp3", 0), clip(a, "audio/a1_2.mp3", 0), clip(a, "audio/a1_4.mp3", 0)), played);
        assertEquals("全篇读完了", toast());
        assertTrue(shown(a).contains("▶ 全篇连读"));
        played.clear();
        tap(a, "2");
        tap(a, "▶ 朗读这一句（合成音）");
        word(a, "walked");
        tap(a, "▶ 合成");
        tap(a, "关闭");
        word(a, "morning");
        tap(a, "▶ 英式真人");
        // Sentence 2's button plays its own clip. The synthesised "walked" plays from inside
        // packs/dict.mp3 at a skip of 3344, while "morning" has its own recording asset.
        assertEquals(Arrays.asList(clip(a, "audio/a1_2.mp3", 0), clip(a, "packs/dict.mp3", 3344), clip(a, "audio/words/morning_uk.mp3", 0)), played);
    }

    @Test public void quizJudgesAnswersGivenAsIndexOrTextAndBooksEachWrongOneOnce() throws Exception {
        MainActivity a = start();
        tap(a, "My Morning");
        tap(a, "七点");
        assertTrue(shown(a).contains("答对了。\n第一句说 I get up at seven every morning。"));
        // A right answer books nothing, whether the list is absent or empty.
        assertFalse(saved().has("wrong") && saved().getJSONArray("wrong").length() > 0);
        a.onBackPressed();
        tap(a, "The Lost Cat");
        tap(a, "被邻居找到了");
        assertTrue(shown(a).contains("答错了，正确答案已标绿，这题进错题本。\n第三句说 At night she came running home。"));
        // The booked entry keeps the right option's index, 1.
        assertEquals(1, saved().getJSONArray("wrong").getJSONObject(0).getInt("answer"));
        tap(a, "← 返回书架");
        tap(a, "The Lost Cat");
        tap(a, "还没有找到");
        // A second wrong answer to the same question adds no new entry.
        assertEquals(1, saved().getJSONArray("wrong").length());
        a.onBackPressed();
        tap(a, "A Small Garden");
        // The don't-know option counts as wrong and is booked too, bringing the book to 2 entries.
        tap(a, "不知道·不会，不猜");
        assertTrue(shown(a).contains("不知道就说不知道，好习惯。正确答案已标绿，这题进错题本。\n第一句说 behind the house。"));
        assertEquals(2, saved().getJSONArray("wrong").length());
        tap(a, "下一题 →");
        assertTrue(shown(a).contains("2. 他们怎么处理最熟的西红柿？") && shown(a).contains("最后一题"));
        tap(a, "和邻居分享");
        assertTrue(shown(a).contains("答对了。\n最后一句说 shared them with our neighbors。"));
        // Going back to an answered question shows its result again, not fresh options.
        tap(a, "← 上一题");
        assertTrue(shown(a).contains("正确答案已标绿。\n第一句说 behind the house。"));
        tap(a, "读完了，标记已读");
        assertEquals("已标记已读", toast());
        assertTrue(shown(a).contains("✓ 已读"));
        a.onBackPressed();
        assertTrue(shown(a).contains("✓ A Small Garden") && shown(a).contains("My Morning"));
        // Marking read adds a tick to the shelf title and "已读" to the article's detail line.
        assertTrue(shown(a).contains("课程编写组 · 《自编短文》 · 自家课程原创 · 4 句 · 2 题 · 已读"));
    }

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /** Five favourites added in turn; all but cat, due in 2100, are due now. */
    static void seedFavs() {
        // Columns are word, level and due time in ms. A due time of 0 has long passed. Tests read
        // level 0 as new, 1 to 2 as in review, and 3 and above as mastered.
        String[][] f = {{"walk", "0", "0"}, {"study", "1", "0"}, {"shine", "2", "0"}, {"today", "4", "0"}, {"cat", "3", "4102488000000"}};
        StringBuilder b = new StringBuilder("{\"reviewCount\":5,\"read\":{\"a1\":1},\"favs\":{");
        for (int i = 0; i < f.length; i++)
            b.append(i > 0 ? "," : "").append(String.format("\"%s\":{\"word\":\"%1$s\",\"pos\":\"v.\",\"meaning\":\"m-%1$s\","
                    + "\"level\":%s,\"due\":%s,\"added\":%d}", f[i][0], f[i][1], f[i][2], 1000 * (i + 1)));
        // The second wrong entry points to an article id absent from the shelf and has no title.
        seed(b + "},\"wrong\":[{\"articleId\":\"a2\",\"articleTitle\":\"The Lost Cat\",\"prompt\":\"猫最后怎么样了？\","
                + "\"options\":[\"被邻居找到了\",\"晚上自己跑回家了\"],\"answer\":1},{\"articleId\":\"gone\",\"prompt\":\"Q2\",\"options\":[\"x\"],\"answer\":0}]}");
    }

    @Test public void wordsListNewestFirstWithMasteryAndDueDateAndDeletes() throws Exception {
        seedFavs();
        MainActivity a = start();
        tap(a, "生词");
        List<String> shown = shown(a);
        int cat = shown.indexOf("cat"), today = shown.indexOf("today"), walk = shown.indexOf("walk");
        // Newest first by added: cat (5000) comes before today and shine, and study before walk. 0
        // < cat because the page title comes first.
        assertTrue(shown.toString(), 0 < cat && cat < today && today < shown.indexOf("shine") && shown.indexOf("study") < walk);
        assertEquals("  已掌握", shown.get(cat + 1));
        assertEquals("  复习中", shown.get(shown.indexOf("study") + 1));
        assertEquals("  新收藏", shown.get(walk + 1));
        // A future due time shows as a yyyy-MM-dd date; one already past shows the due message.
        assertTrue(shown.contains("下次复习：2100-01-01") && shown.contains("已到期，可复习"));
        // The first view-entry button belongs to the newest word, cat. Its card shows the
        // dictionary's meaning, not the seeded one.
        all(a, "看词条").get(0).performClick();
        idle();
        assertTrue(shown(a).toString(), shown(a).contains("n. 猫") && shown(a).contains("已收藏（更新原句）"));
        tap(a, "关闭");
        all(a, "删除").get(0).performClick();
        idle();
        assertEquals("已删除：cat", toast());
        assertFalse(shown(a).contains("cat") || saved().getJSONObject("favs").has("cat"));
        assertTrue(shown(a).contains("today"));
    }

    @Test public void reviewTakesDueWordsOldestFirstAndSpacesThemOut() throws Exception {
        seedFavs();
        MainActivity a = start();
        tap(a, "复习");
        // Due words only, oldest first, so cat is left out.
        String[] order = {"walk", "study", "shine", "today"};
        boolean[] ok = {true, false, true, true};
        int[] level = {1, 0, 3, 4};
        // Expected results: remembering raises the level by one up to 4 (today stays at 4), and
        // forgetting takes study from 1 to 0. The wait follows the resulting level: 0 or 1 gives 1
        // day, 3 gives 7, and 4 gives 15.
        int[] days = {1, 1, 7, 15};
        for (int i = 0; i < 4; i++) {
            assertTrue(shown(a).toString(), shown(a).contains(order[i]) && shown(a).contains("到期复习 " + (i + 1) + " / 4（先看词，自己想意思，再点开看答案）"));
            tap(a, "点开看答案");
            assertTrue(shown(a).contains("v. m-" + order[i]));
            // Read just before the tap, so due must be at least before plus the wait and less than
            // a minute later.
            long before = System.currentTimeMillis();
            tap(a, ok[i] ? "记住了" : "没记住");
            JSONObject f = saved().getJSONObject("favs").getJSONObject(order[i]);
            assertEquals(order[i], level[i], f.getInt("level"));
            long wait = f.getLong("due") - before - days[i] * DAY;
            assertTrue(order[i] + " due off by " + wait, wait >= 0 && wait < 60000);
        }
        assertTrue(shown(a).contains("这一轮复习完了，干得好。"));
        // From the seeded 5 up to 9: one count for each word answered.
        assertEquals(9, saved().getInt("reviewCount"));
        tap(a, "重新检查到期词");
        assertTrue(shown(a).contains("现在没有到期的生词。读新文章、收藏新词，明天再来。"));
    }

    @Test public void wrongAnswerBookShowsTheAnswerReopensItsArticleAndDropsSolvedOnes() throws Exception {
        seedFavs();
        MainActivity a = start();
        tap(a, "复习");
        assertTrue(shown(a).contains("错题本（2 题）") && shown(a).contains("正确答案：晚上自己跑回家了"));
        // find returns the last match, so this taps the button of the entry whose article is
        // missing.
        tap(a, "重读原文");
        assertEquals("原文不在书架里了", toast());
        // The last entry is also the one removed, which leaves the a2 entry.
        tap(a, "已弄懂，移出");
        assertEquals(1, saved().getJSONArray("wrong").length());
        assertEquals("a2", saved().getJSONArray("wrong").getJSONObject(0).getString("articleId"));
        // Only a2's button remains, and it reopens The Lost Cat in the reader.
        tap(a, "重读原文");
        assertTrue(shown(a).contains("The Lost Cat") && shown(a).contains("▶ 全篇连读"));
    }

    static String daysAgo(int n) {
        // Uses the default time zone, the same date form the "days" entries hold.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -n);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    static List<String> statsAfter(String days) throws Exception {
        seedFavs();
        JSONObject st = saved();
        // Only the study days are replaced; the favourites, reviews and wrong entries from
        // seedFavs stay.
        st.put("days", new JSONArray(days));
        seed(st.toString());
        MainActivity a = start();
        tap(a, "统计");
        return shown(a);
    }

    @Test public void statsCountWhatWasDoneAndTheUnbrokenRunOfDays() throws Exception {
        // The run of 3 can only be today, yesterday and two days ago, so today counts once the app
        // is open. The missing day three days back ends the run. In the second case, without
        // yesterday, only today remains.
        List<String> shown = statsAfter("[\"" + daysAgo(1) + "\",\"" + daysAgo(2) + "\",\"" + daysAgo(4) + "\"]");
        // Label and expected value pairs. "现在到期 4" is every favourite except cat, and "1 / 3" is
        // one article read out of three.
        String[] rows = {"已读篇数", "1 / 3 篇", "收藏词数", "5 个", "新收藏", "1 个", "复习中", "2 个", "已掌握", "2 个",
                "现在到期", "4 个", "累计复习次数", "5 次", "错题本", "2 题", "连续学习天数", "3 天"};
        for (int i = 0; i < rows.length; i += 2)
            assertEquals(shown.toString(), rows[i + 1], shown.get(shown.indexOf(rows[i]) + 1));
        shown = statsAfter("[\"" + daysAgo(2) + "\",\"" + daysAgo(3) + "\"]");
        assertEquals("1 天", shown.get(shown.indexOf("连续学习天数") + 1));
    }

    /** The page title's size in sp, which the font setting scales. */
    static float titleSp(MainActivity a, String title) {
        // Text size in px divided by scaledDensity gives sp.
        return ((TextView) all(a, title).get(0)).getTextSize() / a.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test public void meChangesFontAndThemeAndBacksUpThroughTextAndFile() throws Exception {
        MainActivity a = start();
        tap(a, "我");
        assertEquals(21f, titleSp(a, "我"), 0.1f);
        assertTrue(shown(a).contains("关于") && shown(a).contains("参考来源") && shown(a).contains("许可：MIT　状态：已用"));
        tap(a, "大");
        // "大" stores font 2 and scales the title by 1.18; "深色" stores theme 2 and changes the
        // status bar colour.
        assertEquals(2, saved().getJSONObject("settings").getInt("font"));
        assertEquals(21f * 1.18f, titleSp(a, "我"), 0.1f);
        tap(a, "深色");
        assertEquals(2, saved().getJSONObject("settings").getInt("theme"));
        assertEquals(0xFF100F0F, a.getWindow().getStatusBarColor());
        tap(a, "导出（复制）");
        assertEquals("已复制到剪贴板", toast());
        String backup = saved().toString();
        // The export shows the stored JSON exactly as text on the page and copies the same text to
        // the clipboard.
        assertTrue(shown(a).contains(backup));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(backup, cm.getPrimaryClip().getItemAt(0).getText().toString());
        String[][] imports = {{"  ", "先把备份文本粘贴进来"}, {"not json", "导入失败：文本不是有效的备份 JSON"},
                {"{\"days\":[]}", "导入失败：文本不是有效的备份 JSON"}, {"{\"read\":{\"a2\":1}}", "导入成功"}};
        for (String[] c : imports) {
            type(a, 0, c[0]);
            tap(a, "导入");
            assertEquals(c[0], c[1], toast());
        }
        assertEquals("{\"a2\":1}", saved().getJSONObject("read").toString());
        // An import replaces the whole state: the favourites are gone, and the settings go with
        // them, so the status bar returns to the light colour.
        assertFalse(saved().has("favs"));
        assertEquals(0xFFFFFCF0, a.getWindow().getStatusBarColor());
        tap(a, "写文件");
        // The file goes to the app's external files directory under a fixed name.
        File f = new File(a.getExternalFilesDir(null), "english-reading-backup.json");
        assertEquals("已写到：" + f.getAbsolutePath(), toast());
        assertEquals("{\"a2\":1}", new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONObject("read").toString());
        tap(a, "书架");
        assertTrue(shown(a).contains("✓ The Lost Cat"));
    }

    @Test public void progressAndSettingsSurviveARestart() throws Exception {
        MainActivity a = start();
        tap(a, "My Morning");
        word(a, "studies");
        tap(a, "☆ 收藏生词");
        // "六点" is a wrong answer, so one entry is booked.
        tap(a, "六点");
        tap(a, "读完了，标记已读");
        a.onBackPressed();
        tap(a, "复习");
        tap(a, "点开看答案");
        // The just-kept word is due at once. Remembering it moves it to level 1 with tomorrow's
        // due time, so the restarted review has nothing due.
        tap(a, "记住了");
        tap(a, "我");
        tap(a, "大");
        tap(a, "深色");
        // A new activity reads back only what was saved in the preferences.
        a = start();
        assertTrue(shown(a).contains("✓ My Morning"));
        assertEquals(0xFF100F0F, a.getWindow().getStatusBarColor());
        tap(a, "生词");
        assertTrue(shown(a).contains("  复习中") && shown(a).contains("原句：My sister studies at the table while I cook eggs."));
        tap(a, "复习");
        assertTrue(shown(a).contains("现在没有到期的生词。读新文章、收藏新词，明天再来。") && shown(a).contains("错题本（1 题）"));
        tap(a, "我");
        assertEquals(21f * 1.18f, titleSp(a, "我"), 0.1f);
    }
}

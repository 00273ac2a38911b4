/*
 * Runs an offline English-reading app inside one activity that builds all of its screens in code.
 * onCreate loads a progress JSON from shared preferences, records today's visit, and parses
 * bundled articles and a tab-separated dictionary from assets. It then picks colors and builds a
 * shell: a content frame above a five-tab bar. Each tab and the reader rebuild their whole view
 * tree through setPage, so only fields and the state JSON outlive a re-render. Every change to
 * that JSON needs a saveState call to persist. A single shared MediaPlayer is released before each
 * new clip.
 */
package com.taldalio.english.reading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 从阅读里学英语 —— 全本地完整版。
 *  全文精读 / 点词查词 / 生词本 / 间隔复习 / 阅读理解 / 离线真人音频-合成音。无登录、无会员、无请求。 */
public class MainActivity extends Activity {

    // ===== 数据模型 =====
    static class Article {
        /**
         * Fields default to empty strings so the loader and the views can call isEmpty without
         * null checks; id is the key used in the read map and in wrong-answer entries.
         */
        String id = "", title = "", band = "", source = "", author = "", book = "", link = "";
        List<Sentence> sentences = new ArrayList<>();
        /**
         * Holds only questions that have at least one option, because loadData drops the rest.
         */
        List<Quiz> quiz = new ArrayList<>();
    }
    /**
     * One sentence of an article; audio is either null or a non-empty asset path, and every play
     * button checks for null before offering playback.
     */
    static class Sentence {
        String en = "", zh = "";
        String audio = null;
        String grammar = "";
        /**
         * Each array has exactly two elements, word then meaning, and either one may be an empty
         * string.
         */
        List<String[]> keywords = new ArrayList<>();   // [word, meaning]
    }
    /**
     * One comprehension question; answer is a zero-based index into options, which loadData
     * resolves from either a number or the matching option text.
     */
    static class Quiz {
        String prompt = "", explain = "";
        List<String> options = new ArrayList<>();
        int answer = 0;
    }
    /**
     * One dictionary row; humanUs and humanUk are asset paths of recordings, empty when none
     * exist.
     */
    static class DictEntry {
        String word = "";
        String ukIpa = "", usIpa = "", pos = "", meaning = "";
        String example = "", exampleZh = "";
        String humanUs = "", humanUk = "";
        /**
         * Byte position and length of this word's clip inside packs/dict.mp3; an offset of -1 or a
         * length of 0 means there is no synthesized clip.
         */
        long synthOffset = -1, synthLen = 0;   // packs/dict.mp3 切片
    }

    // 数据
    private final List<Article> articles = new ArrayList<>();
    /**
     * Keyed by the lowercase headword; a later TSV line with the same word replaces the earlier
     * entry.
     */
    private final Map<String, DictEntry> dict = new HashMap<>();
    /**
     * Keeps only the first load failure, which the shelf shows in red above the list.
     */
    private String loadError = null;

    // 持久化状态（JSON）
    private SharedPreferences prefs;
    /**
     * Root of all persisted progress; the accessor helpers below attach missing sub-objects to it,
     * so edits made through what they return end up in state and persist at the next saveState.
     */
    private JSONObject state;     // {favs:{key:{}}, read:{id:ts}, wrong:[], days:[], reviewCount, settings:{font,theme}}

    // UI 壳
    private LinearLayout root, navBar;
    private FrameLayout content;
    /**
     * Index 0..4 passed to showTab; refreshNav highlights it only while the reader is closed.
     */
    private int currentTab = 0;
    /**
     * While true, the nav bar is hidden and Back returns to the shelf instead of leaving the
     * activity.
     */
    private boolean inReader = false;
    private Article currentArticle = null;
    /**
     * Kept across shelf rebuilds so the search box and the filter are restored when the user
     * returns to tab 0.
     */
    private String searchQuery = "";

    // 播放
    private MediaPlayer player = null;
    /**
     * True while the whole-article chain runs; stopPlayer(true) clears it, and the completion
     * callback checks it before queuing the next sentence.
     */
    private boolean seqPlaying = false;   // 全文连读中
    /**
     * The reader's read-all button, whose label stopPlayer(true) resets when it ends a chain.
     */
    private Button readerPlayAllBtn = null;

    // 阅读器精读状态
    private int readerSelected = -1;
    private TextView readerBody = null;
    private LinearLayout readerDetail = null;
    private ScrollView readerScroll = null;
    private View readerBodyCard = null;
    /**
     * Character offset where each sentence starts in the reader text, refreshed by every
     * buildArticleSpans call and used to find the line to scroll to.
     */
    private int[] readerSentStarts = new int[0];

    // 复习状态
    private List<String> reviewQueue = null;
    private int reviewPos = 0;
    /**
     * False shows only the word; judgeReview and a tab switch reset it so each new word starts
     * hidden.
     */
    private boolean reviewRevealed = false;

    // 配色（跟随明暗）
    private boolean dark;
    /**
     * Set by applyThemeColors before any view is built; views copy these values when created, so a
     * theme change needs the shell and page rebuilt.
     */
    private int cBg, cSurface, cText, cMuted, cBorder, cAccent, cOnAccent, cYellow, cGreen, cRed;

    /**
     * Days until the next review, by level: level 1 waits 1 day, 2 waits 3, 3 waits 7, and 4 waits
     * 15 (see judgeReview).
     */
    private static final int[] INTERVAL_DAYS = {1, 3, 7, 15};
    /**
     * A run of ASCII letters with one optional apostrophe part, so "don't" stays one token while a
     * hyphenated word becomes two.
     */
    private static final Pattern WORD_PAT = Pattern.compile("[A-Za-z]+(?:'[A-Za-z]+)?");

    /**
     * Maps the stored font setting to a text multiplier: 0 gives 0.9, 2 gives 1.18, and 1 or any
     * other value gives 1.0; for example, a 17sp body at setting 2 becomes about 20sp.
     */
    private float fontScale() {
        int f = settings().optInt("font", 1);
        return f == 0 ? 0.9f : f == 2 ? 1.18f : 1.0f;
    }

    // ===== 生命周期 =====
    @Override protected void onCreate(Bundle b) {
        // The order matters: state must exist before touchDay and the settings read in
        // applyThemeColors, and the colors must be set before buildShell paints views with them.
        super.onCreate(b);
        prefs = getSharedPreferences("reading_state", MODE_PRIVATE);
        loadState();
        touchDay();
        loadData();
        applyThemeColors();
        buildShell();
        showTab(0);
    }

    /**
     * Releases the shared player and ends any sentence chain, so playback does not continue once
     * the activity is destroyed.
     */
    @Override protected void onDestroy() { stopPlayer(); super.onDestroy(); }

    private void applyThemeColors() {
        // Theme setting: 0 follows the system night mode, 1 forces light, and 2 forces dark.
        int theme = settings().optInt("theme", 0);
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean sysDark = uiMode == Configuration.UI_MODE_NIGHT_YES;
        dark = theme == 2 || (theme == 0 && sysDark);
        if (dark) {
            cBg = Color.parseColor("#100F0F"); cSurface = Color.parseColor("#1C1B1A");
            cText = Color.parseColor("#CECDC3"); cMuted = Color.parseColor("#878580");
            cBorder = Color.parseColor("#282726"); cAccent = Color.parseColor("#DA702C");
            cOnAccent = Color.parseColor("#100F0F");
            cYellow = Color.parseColor("#D0A215"); cGreen = Color.parseColor("#879A39");
            cRed = Color.parseColor("#D14D41");
        } else {
            cBg = Color.parseColor("#FFFCF0"); cSurface = Color.parseColor("#F2F0E5");
            cText = Color.parseColor("#100F0F"); cMuted = Color.parseColor("#6F6E69");
            cBorder = Color.parseColor("#E6E4D9"); cAccent = Color.parseColor("#BC5215");
            cOnAccent = Color.parseColor("#FFFCF0");
            cYellow = Color.parseColor("#AD8301"); cGreen = Color.parseColor("#66800B");
            cRed = Color.parseColor("#AF3029");
        }
        getWindow().setStatusBarColor(cBg);
        getWindow().setNavigationBarColor(cBg);
        // Light bars need dark icons, so the light-status-bar flag is set in light mode and
        // cleared in dark mode, leaving the other visibility bits untouched.
        int vis = getWindow().getDecorView().getSystemUiVisibility();
        if (dark) vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(vis);
    }

    // ===== 状态读写 =====
    private JSONObject settings() {
        // Returns the settings object, creating an empty one and attaching it to state when it is
        // missing; favs, readMap and wrongArr follow the same lazy-create pattern.
        JSONObject s = state.optJSONObject("settings");
        if (s == null) { s = new JSONObject(); try { state.put("settings", s); } catch (Exception ignore) {} }
        return s;
    }
    /**
     * Maps a lowercase headword to its favorite record: word, meaning, pos, context, articleId,
     * articleTitle, level, due and added.
     */
    private JSONObject favs() {
        JSONObject f = state.optJSONObject("favs");
        if (f == null) { f = new JSONObject(); try { state.put("favs", f); } catch (Exception ignore) {} }
        return f;
    }
    /**
     * Maps an article id to the time in milliseconds when it was marked read; only key presence is
     * checked elsewhere.
     */
    private JSONObject readMap() {
        JSONObject r = state.optJSONObject("read");
        if (r == null) { r = new JSONObject(); try { state.put("read", r); } catch (Exception ignore) {} }
        return r;
    }
    /**
     * List of wrong-answer records, each with key, articleId, articleTitle, prompt, options,
     * answer, explain and ts, as written by addWrong.
     */
    private JSONArray wrongArr() {
        JSONArray w = state.optJSONArray("wrong");
        if (w == null) { w = new JSONArray(); try { state.put("wrong", w); } catch (Exception ignore) {} }
        return w;
    }
    private void loadState() {
        // A missing or unparsable stored string yields an empty state rather than an error, so a
        // corrupt save starts all progress from empty.
        String raw = prefs.getString("json", null);
        try { state = raw == null ? new JSONObject() : new JSONObject(raw); }
        catch (Exception e) { state = new JSONObject(); }
    }
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveState() { prefs.edit().putString("json", state.toString()).apply(); }

    private String todayStr() {
        // Locale.US keeps the digits ASCII, so stored day strings compare equal whatever the
        // device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    /**
     * Appends today to the days list once; the linear scan prevents duplicates, so the list grows
     * by at most one entry per calendar day and is saved immediately.
     */
    private void touchDay() {
        JSONArray days = state.optJSONArray("days");
        if (days == null) days = new JSONArray();
        String today = todayStr();
        boolean has = false;
        for (int i = 0; i < days.length(); i++) if (today.equals(days.optString(i))) { has = true; break; }
        if (!has) days.put(today);
        try { state.put("days", days); } catch (Exception ignore) {}
        saveState();
    }
    /**
     * Counts consecutive calendar days present in the days list, walking backwards one day at a
     * time until a gap is found.
     */
    private int streakDays() {
        JSONArray days = state.optJSONArray("days");
        if (days == null || days.length() == 0) return 0;
        Set<String> set = new HashSet<>();
        for (int i = 0; i < days.length(); i++) set.add(days.optString(i));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        // If today has no entry yet, counting starts from yesterday, so the streak does not drop
        // to zero before the first study of the day; for example, days {yesterday, two days ago,
        // four days ago} give 2.
        if (!set.contains(f.format(c.getTime()))) c.add(Calendar.DAY_OF_YEAR, -1);
        int streak = 0;
        while (set.contains(f.format(c.getTime()))) { streak++; c.add(Calendar.DAY_OF_YEAR, -1); }
        return streak;
    }

    // ===== 资产读取 =====
    private String readAsset(String name) throws Exception {
        // Reads the whole asset as UTF-8 into one string in 8 KB chunks; the loop stops when read
        // returns -1 at end of stream.
        InputStream in = getAssets().open(name);
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(); char[] buf = new char[8192]; int n;
        while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
        br.close(); return sb.toString();
    }

    /**
     * Loads articles, then the dictionary, in separate try blocks, so a failure in one still lets
     * the other load; articles parsed before a mid-file failure stay in the list.
     */
    private void loadData() {
        try {
            JSONArray arr = new JSONArray(readAsset("articles.json"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Article a = new Article();
                // Missing fields get defaults; a missing id becomes "a" plus the array index, for
                // example "a3" for the fourth entry.
                a.id = o.optString("id", "a" + i); a.title = o.optString("title", "无题");
                a.band = o.optString("band", "未分级"); a.source = o.optString("source", "");
                a.author = o.optString("author", ""); a.book = o.optString("book", "");
                a.link = o.optString("link", "");
                JSONArray sa = o.optJSONArray("sentences");
                if (sa != null) for (int j = 0; j < sa.length(); j++) {
                    JSONObject so = sa.optJSONObject(j); if (so == null) continue;
                    Sentence s = new Sentence();
                    s.en = so.optString("en", ""); s.zh = so.optString("zh", "");
                    // A JSON null and a missing key are treated alike, and an empty path becomes
                    // null, so no play button appears for that sentence.
                    String au = so.isNull("audio") ? "" : so.optString("audio", "");
                    s.audio = au.isEmpty() ? null : au;
                    JSONObject ex = so.optJSONObject("explain");
                    if (ex != null) {
                        s.grammar = ex.optString("grammar", "");
                        JSONArray ka = ex.optJSONArray("keywords");
                        if (ka != null) for (int k = 0; k < ka.length(); k++) {
                            JSONObject ko = ka.optJSONObject(k); if (ko == null) continue;
                            s.keywords.add(new String[]{ko.optString("word", ""), ko.optString("meaning", "")});
                        }
                    }
                    a.sentences.add(s);
                }
                JSONArray qa = o.optJSONArray("quiz");
                if (qa != null) for (int j = 0; j < qa.length(); j++) {
                    JSONObject qo = qa.optJSONObject(j); if (qo == null) continue;
                    Quiz q = new Quiz();
                    q.prompt = qo.optString("prompt", ""); q.explain = qo.optString("explain", "");
                    JSONArray oa = qo.optJSONArray("options");
                    if (oa != null) for (int k = 0; k < oa.length(); k++) q.options.add(oa.optString(k, ""));
                    // The answer may be an index or the option text: with options ["cat","dog"],
                    // either 1 or "dog" resolves to 1, while "bird" or a missing answer falls back
                    // to 0.
                    Object ansObj = qo.opt("answer");
                    if (ansObj instanceof Number) q.answer = ((Number) ansObj).intValue();
                    else {
                        int idx = q.options.indexOf(String.valueOf(ansObj));
                        q.answer = idx < 0 ? 0 : idx;
                    }
                    // A question with no options cannot be answered, so it is skipped.
                    if (!q.options.isEmpty()) a.quiz.add(q);
                }
                articles.add(a);
            }
        } catch (Exception e) {
            loadError = "articles.json 读取失败：" + e.getMessage();
        }
        try {
            String text = readAsset("dict_compact.tsv");
            // Lines ending in a carriage return still parse, because every column is trimmed
            // below.
            for (String line : text.split("\n")) {
                if (line.trim().isEmpty()) continue;
                // The limit of -1 keeps trailing empty columns so positions stay aligned; each
                // missing column defaults to empty, -1 or 0.
                String[] cols = line.split("\t", -1);
                if (cols.length < 1 || cols[0].trim().isEmpty()) continue;
                DictEntry de = new DictEntry();
                de.word = cols[0].trim();
                de.ukIpa = cols.length > 1 ? cols[1].trim() : "";
                de.usIpa = cols.length > 2 ? cols[2].trim() : "";
                de.pos = cols.length > 3 ? cols[3].trim() : "";
                de.meaning = cols.length > 4 ? cols[4].trim() : "";
                de.example = cols.length > 5 ? cols[5].trim() : "";
                de.exampleZh = cols.length > 6 ? cols[6].trim() : "";
                de.humanUs = cols.length > 7 ? cols[7].trim() : "";
                de.humanUk = cols.length > 8 ? cols[8].trim() : "";
                // An empty or non-numeric offset or length becomes -1 or 0, which hides the
                // synthesized-audio button.
                try { de.synthOffset = cols.length > 9 && !cols[9].trim().isEmpty() ? Long.parseLong(cols[9].trim()) : -1L; } catch (Exception e) { de.synthOffset = -1L; }
                try { de.synthLen = cols.length > 10 && !cols[10].trim().isEmpty() ? Long.parseLong(cols[10].trim()) : 0L; } catch (Exception e) { de.synthLen = 0L; }
                // Keys are lowercased so lookup, which lowercases its input, matches "Apple" and
                // "apple" alike.
                dict.put(de.word.toLowerCase(Locale.US), de);
            }
        } catch (Exception e) {
            // A dictionary failure is reported only when the articles loaded, so the first error
            // is the one shown.
            if (loadError == null) loadError = "dict_compact.tsv 读取失败：" + e.getMessage();
        }
    }

    // 查词：词形还原 + 几条规则
    private DictEntry lookup(String tok) {
        // Lowercases the token and strips leading and trailing characters other than a-z and
        // apostrophes; for example, "Hello," becomes "hello", and a token with no letters returns
        // null.
        String w = tok.toLowerCase(Locale.US).replaceAll("^[^a-z']+|[^a-z']+$", "");
        if (w.isEmpty()) return null;
        // Candidates are tried in insertion order, exact form first, and the first dictionary hit
        // wins; for example, "studies" yields studies, study, studi, studie, so "study" is found
        // before the weaker guesses.
        List<String> cand = new ArrayList<>();
        cand.add(w);
        if (w.endsWith("'s")) cand.add(w.substring(0, w.length() - 2));
        if (w.endsWith("ies") && w.length() > 3) cand.add(w.substring(0, w.length() - 3) + "y");
        if (w.endsWith("ied") && w.length() > 3) cand.add(w.substring(0, w.length() - 3) + "y");
        if (w.endsWith("es") && w.length() > 2) cand.add(w.substring(0, w.length() - 2));
        if (w.endsWith("s") && w.length() > 1) cand.add(w.substring(0, w.length() - 1));
        // "running" gives base "runn", then "runne", then the doubled-consonant rule adds "run";
        // the length check keeps short words like "sing" out.
        if (w.endsWith("ing") && w.length() > 4) { String base = w.substring(0, w.length() - 3); cand.add(base); cand.add(base + "e");
            if (base.length() > 1 && base.charAt(base.length() - 1) == base.charAt(base.length() - 2)) cand.add(base.substring(0, base.length() - 1)); }
        // "liked" gives "lik", then "like" twice (base plus e, and the word minus its last
        // letter); "stopped" also adds "stop" through the doubled-letter rule.
        if (w.endsWith("ed") && w.length() > 3) { String base = w.substring(0, w.length() - 2); cand.add(base); cand.add(base + "e"); cand.add(w.substring(0, w.length() - 1));
            if (base.length() > 1 && base.charAt(base.length() - 1) == base.charAt(base.length() - 2)) cand.add(base.substring(0, base.length() - 1)); }
        // "largest" adds "larg" and "large"; because the exact form is tried first, a word listed
        // in the dictionary as itself is never reduced.
        if (w.endsWith("est") && w.length() > 4) { cand.add(w.substring(0, w.length() - 3)); cand.add(w.substring(0, w.length() - 3) + "e"); }
        if (w.endsWith("er") && w.length() > 3) { cand.add(w.substring(0, w.length() - 2)); cand.add(w.substring(0, w.length() - 2) + "e"); }
        if (w.endsWith("ly") && w.length() > 3) cand.add(w.substring(0, w.length() - 2));
        // Returns the first entry found, so two rules that produce different dictionary words
        // resolve in favor of the earlier rule.
        for (String c : cand) { DictEntry e = dict.get(c); if (e != null) return e; }
        return null;
    }

    // ===== 播放 =====
    private void stopPlayer() { stopPlayer(true); }
    /**
     * Passing false keeps seqPlaying set so a running sentence chain can continue; passing true
     * ends a running chain and resets the read-all label. Both paths stop and release the player
     * and null the field.
     */
    private void stopPlayer(boolean alsoStopSeq) {
        if (alsoStopSeq && seqPlaying && readerPlayAllBtn != null) readerPlayAllBtn.setText("▶ 全篇连读");
        if (alsoStopSeq) seqPlaying = false;
        if (player != null) { try { player.stop(); } catch (Exception ignore) {} player.release(); player = null; }
    }
    private void playAsset(String path) { playAsset(path, null); }
    /**
     * With a callback, the clip is part of a chain, so the flag is kept; a plain call such as a
     * single-sentence button ends any chain. On failure it shows a toast and still runs the
     * callback, so a bad clip moves the chain on to the next sentence.
     */
    private void playAsset(String path, final Runnable onDone) {
        try {
            stopPlayer(onDone == null);
            AssetFileDescriptor afd = getAssets().openFd(path);
            player = new MediaPlayer();
            // openFd returns a window into the package file, so the start offset and length must
            // be passed; an asset that cannot be opened this way throws and lands in the catch.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // The player is released before onDone runs, so the next playAsset starts from
                    // an empty player.
                    stopPlayer(onDone == null);
                    if (onDone != null) onDone.run();
                }
            });
            // prepare is synchronous and runs on the UI thread before start.
            player.prepare(); player.start();
        } catch (Exception e) {
            toast("音频播放失败：" + path);
            if (onDone != null) onDone.run();
        }
    }
    /**
     * Plays a byte slice of the packed file: an offset of 1000 and a length of 500 play bytes 1000
     * through 1499 after the asset's own start; it always ends any sentence chain.
     */
    private void playSynth(long offset, long len) {
        try {
            stopPlayer();
            AssetFileDescriptor afd = getAssets().openFd("packs/dict.mp3");
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + offset, len);
            afd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { stopPlayer(); }
            });
            player.prepare(); player.start();
        } catch (Exception e) { toast("合成音播放失败"); }
    }

    // ===== UI 工具 =====
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * The size is multiplied by fontScale when the view is created, so existing views keep the old
     * size until their page is rebuilt.
     */
    private TextView tv(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * fontScale());
        t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLineSpacing(0f, 1.25f);
        return t;
    }
    /**
     * A stroke value of 0 means no border, so a fully transparent color cannot be used as a stroke
     * here.
     */
    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(10));
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(rounded(cSurface, cBorder));
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The bottom margin spaces stacked cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10)); c.setLayoutParams(lp);
        return c;
    }
    /**
     * A filled button uses the accent background with contrasting text and no border; an outlined
     * one uses the surface color, accent text and a border.
     */
    private Button btn(String s, boolean filled, View.OnClickListener l) {
        Button b = new Button(this); b.setText(s); b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * fontScale());
        b.setTextColor(filled ? cOnAccent : cAccent);
        b.setBackground(rounded(filled ? cAccent : cSurface, filled ? 0 : cBorder));
        b.setPadding(dp(14), dp(6), dp(14), dp(6)); b.setMinHeight(dp(40));
        if (l != null) b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(0, dp(4), dp(8), dp(4)); b.setLayoutParams(lp);
        return b;
    }
    private LinearLayout hrow() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); return r;
    }
    /**
     * Adds page padding to the column; fillViewport makes short pages still fill the screen with
     * the background color.
     */
    private ScrollView scrollPage(LinearLayout col) {
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(cBg); sv.setFillViewport(true);
        col.setPadding(dp(16), dp(14), dp(16), dp(24));
        sv.addView(col, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return sv;
    }
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView pageTitle(String s) { TextView t = tv(s, 21, cText, true); t.setPadding(0, 0, 0, dp(4)); return t; }
    private TextView sectionTitle(String s) {
        TextView t = tv(s, 16, cAccent, true); t.setPadding(0, dp(14), 0, dp(8)); return t;
    }

    // ===== 顶层壳：Tab 切换 =====
    private void buildShell() {
        // Also called after a theme change and after an import; it replaces root, content and
        // navBar and sets a new content view, so the caller must render a page afterwards.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(cBg);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Pads the root by the system bar insets so the content and tab bar stay clear of
                // the status and navigation bars.
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        content = new FrameLayout(this);
        // A height of 0 with weight 1 gives the content frame all the height the nav bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        navBar = new LinearLayout(this); navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(cSurface); navBar.setPadding(0, dp(4), 0, dp(4));
        String[] tabs = {"书架", "生词", "复习", "统计", "我"};
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            TextView t = new TextView(this); t.setText(tabs[i]); t.setGravity(Gravity.CENTER);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); t.setPadding(0, dp(10), 0, dp(10));
            // Each label captures its own index, so tapping the third label calls showTab(2).
            t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showTab(idx); } });
            navBar.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        root.addView(navBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // 立即请求分发窗口边距
        root.requestApplyInsets();
    }
    private void refreshNav() {
        for (int i = 0; i < navBar.getChildCount(); i++) {
            TextView t = (TextView) navBar.getChildAt(i);
            // No label is highlighted while the reader is open, and the whole bar is hidden then.
            boolean on = !inReader && i == currentTab;
            t.setTextColor(on ? cAccent : cMuted);
            t.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        navBar.setVisibility(inReader ? View.GONE : View.VISIBLE);
    }
    /**
     * Replaces the single page view and refreshes the nav so the bar matches inReader.
     */
    private void setPage(View v) { content.removeAllViews(); content.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); refreshNav(); }
    private void showTab(int i) {
        // Leaving the review tab drops its queue; re-showing tab 2 keeps it so judge and reveal
        // re-renders continue the same round.
        currentTab = i; if (i != 2) reviewQueue = null;
        // Any tab switch closes the reader and stops audio, including an active sentence chain.
        inReader = false; currentArticle = null; stopPlayer();
        switch (i) {
            case 0: setPage(buildShelf()); break;
            case 1: setPage(buildVocab()); break;
            case 2: setPage(buildReview()); break;
            case 3: setPage(buildStats()); break;
            default: setPage(buildMe()); break;
        }
    }
    @Override public void onBackPressed() {
        // Back inside the reader goes to the shelf rather than closing the activity.
        if (inReader) { showTab(0); return; }
        super.onBackPressed();
    }

    // ============ Tab 1：书架 ============
    private View buildShelf() {
        LinearLayout col = vbox();
        col.addView(pageTitle("从阅读里学英语"));
        col.addView(tv("点开一篇，整段读、点词查、收藏生词。全部完整版，无登录、无会员、无广告。", 13, cMuted, false));
        if (loadError != null) { TextView err = tv("数据未就绪：" + loadError, 13, cRed, false); err.setPadding(0, dp(8), 0, 0); col.addView(err); }

        // Restores the previous query so a rebuilt shelf shows the same filter.
        EditText search = new EditText(this); search.setHint("搜文章标题/作者"); search.setText(searchQuery);
        search.setTextColor(cText); search.setHintTextColor(cMuted);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * fontScale()); search.setSingleLine(true);
        search.setBackground(rounded(cSurface, cBorder));
        search.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.setMargins(0, dp(12), 0, dp(6)); search.setLayoutParams(slp);
        col.addView(search);

        final LinearLayout listBox = vbox();
        col.addView(listBox);
        fillShelfList(listBox);

        // Each keystroke refills only the list box, not the whole page, so the search field keeps
        // focus and cursor.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { searchQuery = s.toString().trim(); fillShelfList(listBox); }
        });
        // Moves the cursor to the end of the restored text.
        if (!searchQuery.isEmpty()) search.setSelection(searchQuery.length());
        return scrollPage(col);
    }
    private void fillShelfList(LinearLayout listBox) {
        listBox.removeAllViews();
        // Case-insensitive substring match on title or author; an empty query shows every article.
        String q = searchQuery.toLowerCase(Locale.US);
        // Grouping keeps first-seen order inside each band, then the band names are sorted in
        // plain string order, so "B2" comes before "C1".
        Map<String, List<Article>> grouped = new LinkedHashMap<>();
        int shown = 0;
        for (Article a : articles) {
            if (!q.isEmpty() && !a.title.toLowerCase(Locale.US).contains(q) && !a.author.toLowerCase(Locale.US).contains(q)) continue;
            List<Article> list = grouped.get(a.band);
            if (list == null) { list = new ArrayList<>(); grouped.put(a.band, list); }
            list.add(a); shown++;
        }
        // The message tells an empty data set apart from a search with no matches.
        if (shown == 0) {
            listBox.addView(tv(articles.isEmpty() ? "书架还是空的，文章数据组装后会出现在这里。" : "没有搜到，换个标题或作者名试试。",
                    14, cMuted, false));
            return;
        }
        List<String> bands = new ArrayList<>(grouped.keySet());
        Collections.sort(bands);
        for (String band : bands) {
            listBox.addView(sectionTitle(band + "（" + grouped.get(band).size() + " 篇）"));
            for (final Article a : grouped.get(band)) {
                LinearLayout c = card();
                // An article counts as read when its id is a key in the read map.
                boolean read = readMap().has(a.id);
                c.addView(tv((read ? "✓ " : "") + a.title, 17, cText, true));
                StringBuilder sub = new StringBuilder();
                if (!a.author.isEmpty()) sub.append(a.author);
                if (!a.book.isEmpty()) sub.append(sub.length() > 0 ? " · 《" : "《").append(a.book).append("》");
                if (!a.source.isEmpty()) sub.append(sub.length() > 0 ? " · " : "").append(a.source);
                // Builds the subtitle from whichever parts exist; author "X", book "Y", no source
                // and 12 sentences give "X · 《Y》 · 12 句".
                sub.append(sub.length() > 0 ? " · " : "").append(a.sentences.size()).append(" 句");
                if (!a.quiz.isEmpty()) sub.append(" · ").append(a.quiz.size()).append(" 题");
                if (read) sub.append(" · 已读");
                c.addView(tv(sub.toString(), 13, cMuted, false));
                c.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openReader(a); } });
                listBox.addView(c);
            }
        }
    }

    /**
     * Thresholds: level 0 is new (accent), 1 to 2 is reviewing (yellow), and 3 or more is mastered
     * (green); buildStats counts with the same cutoffs.
     */
    private int masteryColor(int level) { return level >= 3 ? cGreen : level >= 1 ? cYellow : cAccent; }
    private String masteryLabel(int level) { return level >= 3 ? "已掌握" : level >= 1 ? "复习中" : "新收藏"; }

    // ============ 文章阅读器 ============
    private void openReader(final Article a) {
        // Builds the whole reader page; it is also called again after a favorite changes, to
        // repaint the highlights, which resets the sentence selection, quiz progress and explain
        // panel because those live in locals.
        inReader = true; currentArticle = a; readerSelected = -1; touchDay();
        LinearLayout col = vbox();

        LinearLayout top = hrow();
        // Stops audio before going back; showTab also stops it.
        top.addView(btn("← 返回书架", false, new View.OnClickListener() { @Override public void onClick(View v) { stopPlayer(); showTab(0); } }));
        col.addView(top);

        col.addView(pageTitle(a.title));
        StringBuilder meta = new StringBuilder(a.band);
        if (!a.author.isEmpty()) meta.append(" · ").append(a.author);
        if (!a.book.isEmpty()) meta.append(" · 《").append(a.book).append("》");
        if (!a.source.isEmpty()) meta.append(" · ").append(a.source);
        col.addView(tv(meta.toString(), 12, cMuted, false));
        col.addView(tv("正文整段呈现。点词查词；点下方句号看该句精讲与朗读；收藏词按掌握度高亮。", 12, cMuted, false));

        final LinearLayout explainBox = vbox();
        explainBox.setVisibility(View.GONE);

        LinearLayout actionRow = hrow();
        final Button playAllBtn = btn("▶ 全篇连读", true, null);
        playAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A second tap stops the chain, and stopPlayer resets the label; otherwise the
                // chain starts from sentence 0.
                if (seqPlaying) { stopPlayer(); return; }
                seqPlaying = true; playAllBtn.setText("■ 停止连读");
                playSentenceAt(a, 0, playAllBtn);
            }
        });
        actionRow.addView(playAllBtn);
        readerPlayAllBtn = playAllBtn;

        // One-element arrays let the anonymous listeners change shared local state.
        final boolean[] explainShown = {false};
        final Button explainBtn = btn("精讲模式", false, null);
        explainBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                explainShown[0] = !explainShown[0];
                // The panel is filled once, on first open, and receives this listener as its
                // collapse handler, so its inner buttons flip the same flag and label.
                if (explainShown[0] && explainBox.getChildCount() == 0) fillExplainBox(a, explainBox, this);
                explainBox.setVisibility(explainShown[0] ? View.VISIBLE : View.GONE);
                explainBtn.setText(explainShown[0] ? "收起精讲" : "精讲模式");
                explainBox.requestLayout();
            }
        });
        actionRow.addView(explainBtn);
        col.addView(actionRow);
        col.addView(explainBox);

        LinearLayout bodyCard = card();
        // LinkMovementMethod is needed for taps on ClickableSpan words to register; the
        // transparent highlight hides the default tint on a pressed link.
        readerBody = new TextView(this);
        readerBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17 * fontScale());
        readerBody.setTextColor(cText);
        readerBody.setLineSpacing(0f, 1.55f);
        readerBody.setHighlightColor(Color.TRANSPARENT);
        readerBody.setMovementMethod(LinkMovementMethod.getInstance());
        readerBody.setText(buildArticleSpans(a));
        bodyCard.addView(readerBody);
        // Stored so scrollToHighlight can add the card's offset within the page.
        readerBodyCard = bodyCard;
        col.addView(bodyCard);

        HorizontalScrollView sbar = new HorizontalScrollView(this);
        sbar.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = hrow();
        strip.addView(tv("精讲：", 13, cMuted, false));
        // One numbered button per sentence, labeled from 1; these pass scrollToDetail=true so the
        // page scrolls down to the detail card.
        for (int i = 0; i < a.sentences.size(); i++) {
            final int idx = i;
            Button sb = btn(String.valueOf(i + 1), false, new View.OnClickListener() {
                @Override public void onClick(View v) { selectSentence(a, idx, true); }
            });
            sb.setPadding(dp(10), dp(4), dp(10), dp(4));
            strip.addView(sb);
        }
        sbar.addView(strip);
        col.addView(sbar);

        readerDetail = vbox();
        readerDetail.addView(tv("点上面的句号，这里显示该句中文、语法拆解和朗读。", 13, cMuted, false));
        col.addView(readerDetail);

        if (!a.quiz.isEmpty()) {
            col.addView(sectionTitle("阅读理解（共 " + a.quiz.size() + " 题）"));
            final LinearLayout quizBox = vbox();
            // quizIdx is the question shown; quizSel holds the chosen option per question, -1
            // while unanswered, and buildQuizCard writes into it.
            final int[] quizIdx = {0};
            final int n = a.quiz.size();
            final int[] quizSel = new int[n];
            for (int i = 0; i < n; i++) quizSel[i] = -1;
            // Kept in an array so the prev and next listeners created inside it can call it again.
            final Runnable[] renderQuiz = new Runnable[1];
            renderQuiz[0] = new Runnable() { public void run() {
                quizBox.removeAllViews();
                int answered = 0;
                for (int s : quizSel) if (s >= 0) answered++;
                quizBox.addView(tv("第 " + (quizIdx[0] + 1) + " / " + a.quiz.size() + " 题 · 已答 " + answered + " 题", 13, cMuted, true));
                quizBox.addView(buildQuizCard(a, a.quiz.get(quizIdx[0]), quizIdx[0], quizSel));
                LinearLayout nav = hrow();
                final Button prev = btn("← 上一题", false, new View.OnClickListener() { public void onClick(View v) {
                    if (quizIdx[0] > 0) { quizIdx[0]--; renderQuiz[0].run(); scrollToView(quizBox); } } });
                prev.setEnabled(quizIdx[0] > 0);
                // On the last question the next button is outlined, disabled and labeled as the
                // last one.
                Button next = btn(quizIdx[0] >= a.quiz.size() - 1 ? "最后一题" : "下一题 →", quizIdx[0] < a.quiz.size() - 1,
                        new View.OnClickListener() { public void onClick(View v) {
                    if (quizIdx[0] < a.quiz.size() - 1) { quizIdx[0]++; renderQuiz[0].run(); scrollToView(quizBox); } } });
                next.setEnabled(quizIdx[0] < a.quiz.size() - 1);
                nav.addView(prev); nav.addView(next);
                quizBox.addView(nav);
            }};
            renderQuiz[0].run();
            col.addView(quizBox);
        }

        // Marking read stores the current time; tapping again just overwrites that timestamp.
        final Button readBtn = btn(readMap().has(a.id) ? "✓ 已读" : "读完了，标记已读", !readMap().has(a.id), null);
        readBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            try { readMap().put(a.id, System.currentTimeMillis()); } catch (Exception ignore) {}
            saveState(); readBtn.setText("✓ 已读"); toast("已标记已读"); } });
        col.addView(readBtn);

        // Kept so the scroll helpers can reach the page's ScrollView.
        readerScroll = scrollPage(col);
        setPage(readerScroll);
    }

    /**
     * Posted so it runs after layout; getTop is relative to the target's parent, which for the
     * targets used here is the page column inside the scroll view. The 8dp margin is clamped at 0.
     */
    private void scrollToView(final View target) {
        if (readerScroll == null || target == null) return;
        readerScroll.post(new Runnable() { public void run() {
            readerScroll.smoothScrollTo(0, Math.max(0, target.getTop() - dp(8)));
        } });
    }
    /**
     * Scrolls so the sentence's first line sits about 90dp below the top; for example, a card top
     * of 600px, body top of 30 and line top of 400 give 1030px minus 90dp.
     */
    private void scrollToHighlight(final int idx) {
        if (readerScroll == null || readerBody == null || readerBodyCard == null) return;
        readerScroll.post(new Runnable() { public void run() {
            int y = readerBodyCard.getTop() + readerBody.getTop();
            Layout lay = readerBody.getLayout();
            // Before the body has a layout, or for an out-of-range index, it scrolls to the top of
            // the body instead.
            if (lay != null && idx >= 0 && idx < readerSentStarts.length) {
                // The offset is clamped to the text length so getLineForOffset is never given a
                // position past the end.
                int line = lay.getLineForOffset(Math.min(readerSentStarts[idx], readerBody.getText().length()));
                y += lay.getLineTop(line);
            }
            readerScroll.smoothScrollTo(0, Math.max(0, y - dp(90)));
        } });
    }

    private void selectSentence(Article a, int idx) { selectSentence(a, idx, false); }
    /**
     * Moves the highlight by rebuilding the body spans, then replaces the detail card; only
     * scrollToDetail=true scrolls to that card, because word taps and the chain keep the view on
     * the text.
     */
    private void selectSentence(Article a, int idx, boolean scrollToDetail) {
        readerSelected = idx;
        if (readerBody != null) readerBody.setText(buildArticleSpans(a));
        if (readerDetail == null) return;
        readerDetail.removeAllViews();
        final Sentence s = a.sentences.get(idx);
        LinearLayout card = card();
        card.addView(tv("第 " + (idx + 1) + " 句", 13, cAccent, true));
        TextView en = tv(s.en, 16, cText, true);
        // Uses the same accent tint as the body highlight, stronger in dark mode (alpha 60 versus
        // 45).
        en.setBackgroundColor(Color.argb(dark ? 60 : 45, Color.red(cAccent), Color.green(cAccent), Color.blue(cAccent)));
        en.setPadding(dp(8), dp(6), dp(8), dp(6));
        card.addView(en);
        if (!s.zh.isEmpty()) card.addView(tv(s.zh, 15, cText, false));
        if (!s.grammar.isEmpty()) card.addView(tv(s.grammar, 14, cText, false));
        if (!s.keywords.isEmpty()) {
            StringBuilder kw = new StringBuilder("重点词：");
            for (int i = 0; i < s.keywords.size(); i++) {
                if (i > 0) kw.append("；");
                kw.append(s.keywords.get(i)[0]);
                if (!s.keywords.get(i)[1].isEmpty()) kw.append(" ").append(s.keywords.get(i)[1]);
            }
            card.addView(tv(kw.toString(), 14, cMuted, false));
        }
        // A placeholder appears only when a sentence has no translation, grammar or keywords.
        if (s.zh.isEmpty() && s.grammar.isEmpty() && s.keywords.isEmpty())
            card.addView(tv("这一句暂无精讲。", 14, cMuted, false));
        LinearLayout row = hrow();
        // Without audio a notice goes into the card, and the row keeps only the scroll-back
        // button.
        if (s.audio != null) {
            final String sp = s.audio;
            row.addView(btn("▶ 朗读这一句（合成音）", false, new View.OnClickListener() {
                @Override public void onClick(View v) { playAsset(sp); } }));
        } else card.addView(tv("这一句暂无音频。", 13, cMuted, false));
        row.addView(btn("↑ 回正文看这句", false, new View.OnClickListener() {
            @Override public void onClick(View v) { scrollToHighlight(idx); } }));
        card.addView(row);
        readerDetail.addView(card);
        if (scrollToDetail) scrollToView(readerDetail);
    }

    /**
     * Builds one card per sentence; each scroll-back button sets the selection and rebuilds the
     * spans directly, leaving the detail card below the text unchanged.
     */
    private void fillExplainBox(Article a, LinearLayout box, final View.OnClickListener collapse) {
        LinearLayout head = hrow();
        head.addView(sectionTitle("逐句精讲"));
        head.addView(btn("收起精讲", false, collapse));
        box.addView(head);
        for (int i = 0; i < a.sentences.size(); i++) {
            final Sentence s = a.sentences.get(i);
            LinearLayout c = card();
            c.addView(tv((i + 1) + ". " + s.en, 15, cText, false));
            if (!s.zh.isEmpty()) c.addView(tv(s.zh, 14, cText, false));
            if (!s.grammar.isEmpty()) c.addView(tv(s.grammar, 13, cText, false));
            if (!s.keywords.isEmpty()) {
                StringBuilder kw = new StringBuilder("重点词：");
                for (int k = 0; k < s.keywords.size(); k++) {
                    if (k > 0) kw.append("；");
                    kw.append(s.keywords.get(k)[0]);
                    if (!s.keywords.get(k)[1].isEmpty()) kw.append(" ").append(s.keywords.get(k)[1]);
                }
                c.addView(tv(kw.toString(), 13, cMuted, false));
            }
            LinearLayout r = hrow();
            if (s.audio != null) {
                final String sp = s.audio;
                r.addView(btn("▶ 朗读（合成音）", false, new View.OnClickListener() {
                    @Override public void onClick(View v) { playAsset(sp); } }));
            }
            final int idx = i;
            r.addView(btn("↑ 回正文看这句", false, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    readerSelected = idx;
                    if (readerBody != null) readerBody.setText(buildArticleSpans(a));
                    scrollToHighlight(idx);
                } }));
            c.addView(r);
            box.addView(c);
        }
        box.addView(btn("收起精讲", true, collapse));
    }

    /**
     * Plays sentences one after another through completion callbacks; for example, if sentence 0
     * has audio, 1 has none and 2 has audio, it plays 0, skips 1 at once by recursion, plays 2,
     * then shows the end toast.
     */
    private void playSentenceAt(final Article a, final int idx, final Button playAllBtn) {
        // Returns silently once the chain has been stopped, so a late callback does nothing.
        if (!seqPlaying) return;
        if (idx >= a.sentences.size()) {
            seqPlaying = false; playAllBtn.setText("▶ 全篇连读"); toast("全篇读完了"); return;
        }
        selectSentence(a, idx); scrollToHighlight(idx);
        Sentence s = a.sentences.get(idx);
        // Audio-less sentences are skipped by direct recursion, so a long run of them recurses
        // once per sentence.
        if (s.audio == null) { playSentenceAt(a, idx + 1, playAllBtn); return; }
        playAsset(s.audio, new Runnable() { public void run() {
            if (seqPlaying) playSentenceAt(a, idx + 1, playAllBtn);
        } });
    }

    /**
     * Joins the trimmed sentences with spaces into one paragraph; with more than 6 sentences, a
     * blank line goes before the middle one, so 8 sentences break before index 4.
     */
    private SpannableString buildArticleSpans(final Article a) {
        final StringBuilder sb = new StringBuilder();
        int[] starts = new int[a.sentences.size()];
        int[] ends = new int[a.sentences.size()];
        for (int i = 0; i < a.sentences.size(); i++) {
            if (i > 0) sb.append(a.sentences.size() > 6 && i == a.sentences.size() / 2 ? "\n\n" : " ");
            starts[i] = sb.length();
            sb.append(a.sentences.get(i).en.trim());
            ends[i] = sb.length();
        }
        // Side effect: updates the start offsets used by scrollToHighlight.
        readerSentStarts = starts;
        SpannableString ss = new SpannableString(sb.toString());
        // A stale selection index beyond this article's sentences is ignored.
        if (readerSelected >= 0 && readerSelected < a.sentences.size()) {
            ss.setSpan(new BackgroundColorSpan(Color.argb(dark ? 60 : 45, Color.red(cAccent), Color.green(cAccent), Color.blue(cAccent))),
                    starts[readerSelected], ends[readerSelected], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (int i = 0; i < a.sentences.size(); i++) {
            final Sentence s = a.sentences.get(i);
            // The matcher runs on the sentence substring, so match offsets are shifted by that
            // sentence's start.
            Matcher m = WORD_PAT.matcher(sb.substring(starts[i], ends[i]));
            while (m.find()) {
                final String surface = m.group();
                final int gs = starts[i] + m.start(), ge = starts[i] + m.end();
                DictEntry de = lookup(surface);
                // The favorite key is computed the same way showWordPopup computes it, so
                // highlights match stored favorites; "studies" with "study" in the dictionary uses
                // the key "study".
                String key = de != null ? de.word.toLowerCase(Locale.US) : surface.toLowerCase(Locale.US);
                final JSONObject fav = favs().optJSONObject(key);
                if (fav != null) {
                    int lvl = fav.optInt("level", 0);
                    int col = masteryColor(lvl);
                    // Favorites get a stronger tint (alpha 90 or 70) than the sentence highlight,
                    // so they stay visible inside a selected sentence.
                    ss.setSpan(new BackgroundColorSpan(Color.argb(dark ? 90 : 70, Color.red(col), Color.green(col), Color.blue(col))),
                            gs, ge, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                final int sentIdx = i;
                // Each word selects its sentence without scrolling and opens the popup with that
                // sentence's English as context.
                ss.setSpan(new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        selectSentence(a, sentIdx);
                        showWordPopup(surface, s.en, a);
                    }
                    // Overriding without calling super skips the underline and the link color, so
                    // words keep the body text color.
                    @Override public void updateDrawState(TextPaint ds) { ds.setUnderlineText(false); }
                }, gs, ge, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    // 查词弹窗
    private void showWordPopup(final String surface, final String context, final Article a) {
        // The key is the dictionary headword when found, otherwise the lowercased tap, so unknown
        // words can still be saved.
        final DictEntry de = lookup(surface);
        final String key = de != null ? de.word.toLowerCase(Locale.US) : surface.toLowerCase(Locale.US);
        LinearLayout col = vbox();
        col.setPadding(dp(20), dp(8), dp(20), dp(4));
        col.addView(tv(de != null ? de.word : surface, 22, cText, true));

        if (de == null) {
            col.addView(tv("词典里还没收这个词。仍可收藏，之后在生词页复习。", 14, cMuted, false));
        } else {
            if (!de.ukIpa.isEmpty()) col.addView(tv("英式 " + de.ukIpa, 15, cMuted, false));
            if (!de.usIpa.isEmpty()) col.addView(tv("美式 " + de.usIpa, 15, cMuted, false));
            StringBuilder mean = new StringBuilder();
            if (!de.pos.isEmpty()) mean.append(de.pos).append(" ");
            mean.append(de.meaning);
            if (mean.length() > 0) { TextView m = tv(mean.toString(), 16, cText, false); m.setPadding(0, dp(6), 0, 0); col.addView(m); }
            if (!de.example.isEmpty()) {
                TextView ex = tv("例句：" + de.example + (de.exampleZh.isEmpty() ? "" : "\n" + de.exampleZh), 14, cMuted, false);
                ex.setPadding(0, dp(8), 0, 0); col.addView(ex);
            }
            LinearLayout ar = hrow();
            // Recording buttons appear only for accents that have a path, British first, then
            // American.
            if (!de.humanUk.isEmpty()) { final String p = de.humanUk; ar.addView(btn("▶ 英式真人", false,
                    new View.OnClickListener() { public void onClick(View v) { playAsset(p); } })); }
            if (!de.humanUs.isEmpty()) { final String p = de.humanUs; ar.addView(btn("▶ 美式真人", false,
                    new View.OnClickListener() { public void onClick(View v) { playAsset(p); } })); }
            // The synthesized button needs both a valid offset and a positive length.
            if (de.synthOffset >= 0 && de.synthLen > 0) {
                final long off = de.synthOffset, len = de.synthLen;
                ar.addView(btn("▶ 合成", false, new View.OnClickListener() { public void onClick(View v) { playSynth(off, len); } }));
            }
            if (ar.getChildCount() > 0) col.addView(ar);
            else col.addView(tv("这个词暂无录音。", 13, cMuted, false));
        }

        if (!context.isEmpty()) {
            TextView ctx = tv("原句：" + context, 13, cMuted, false); ctx.setPadding(0, dp(8), 0, 0); col.addView(ctx);
        }

        // Captured when the popup opens, so the labels reflect the state at that moment.
        final boolean had = favs().has(key);
        // Holds the dialog for the button listeners, which are created before the dialog exists.
        final AlertDialog[] dlgHolder = new AlertDialog[1];
        LinearLayout br = hrow();
        br.addView(btn(had ? "已收藏（更新原句）" : "☆ 收藏生词", true, new View.OnClickListener() {
            @Override public void onClick(View v) {
                JSONObject existing = favs().optJSONObject(key);
                JSONObject f = existing != null ? existing : new JSONObject();
                try {
                    f.put("word", de != null ? de.word : surface);
                    f.put("meaning", de != null ? de.meaning : "");
                    f.put("pos", de != null ? de.pos : "");
                    f.put("context", context); f.put("articleId", a != null ? a.id : "");
                    f.put("articleTitle", a != null ? a.title : "");
                    // Only new entries get level 0, a due time of now so they can be reviewed at
                    // once, and the added time used for sorting; an existing entry keeps its
                    // progress and only its text fields are refreshed.
                    if (existing == null) { f.put("level", 0); f.put("due", System.currentTimeMillis()); f.put("added", System.currentTimeMillis()); }
                    favs().put(key, f);
                } catch (Exception ignore) {}
                saveState(); toast("已收藏：" + key);
                if (dlgHolder[0] != null) dlgHolder[0].dismiss();
                // Reopens the reader so the word's highlight appears or disappears.
                if (inReader && currentArticle != null) openReader(currentArticle); } }));
        if (had) br.addView(btn("取消收藏", false, new View.OnClickListener() {
            @Override public void onClick(View v) { favs().remove(key); saveState(); toast("已取消收藏");
                if (dlgHolder[0] != null) dlgHolder[0].dismiss();
                if (inReader && currentArticle != null) openReader(currentArticle); } }));
        col.addView(br);

        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(cBg); sv.addView(col);
        // The negative button only closes; it has no listener.
        AlertDialog dlg = new AlertDialog.Builder(this).setView(sv).setNegativeButton("关闭", null).create();
        dlgHolder[0] = dlg;
        dlg.show();
    }

    /**
     * Renders one question; the choice is recorded in quizSel, so moving away and back redraws the
     * same result without re-adding the question to the wrong list.
     */
    private View buildQuizCard(final Article a, final Quiz q, final int qi, final int[] quizSel) {
        LinearLayout c = card();
        c.setPadding(dp(16), dp(18), dp(16), dp(18));
        c.addView(tv((qi + 1) + ". " + q.prompt, 17, cText, true));

        final List<String> opts = new ArrayList<>(q.options);
        final String dunno = "不知道·不会，不猜";
        // Appends a "don't know" choice unless an option already equals it; because it comes last,
        // indexes of the original options and q.answer still line up with the buttons.
        if (!opts.contains(dunno)) opts.add(dunno);

        final LinearLayout optBox = vbox();
        final TextView explain = tv("", 14, cMuted, false);
        explain.setVisibility(View.GONE);
        // Starts true for an already answered question, and the click handler checks it so only
        // the first tap counts.
        final boolean[] answered = {quizSel[qi] >= 0};

        for (int i = 0; i < opts.size(); i++) {
            final int idx = i;
            Button ob = btn(opts.get(i), false, null);
            ob.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            olp.setMargins(0, dp(4), 0, dp(4)); ob.setLayoutParams(olp);
            ob.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (answered[0]) return;
                    answered[0] = true;
                    quizSel[qi] = idx;
                    boolean right = idx == q.answer;
                    // The "don't know" choice counts as wrong: it is marked red and added to the
                    // wrong list, with only the feedback text differing.
                    boolean dontKnow = dunno.equals(opts.get(idx));
                    // Child k of optBox is opts.get(k), so the answer index colors the correct
                    // button green and a wrong pick red.
                    for (int k = 0; k < optBox.getChildCount(); k++) {
                        Button b = (Button) optBox.getChildAt(k); b.setEnabled(false);
                        if (k == q.answer) { b.setBackground(rounded(cGreen, 0)); b.setTextColor(cOnAccent); }
                        else if (k == idx && !right) { b.setBackground(rounded(cRed, 0)); b.setTextColor(Color.WHITE); }
                    }
                    StringBuilder fb = new StringBuilder();
                    if (right) fb.append("答对了。");
                    else if (dontKnow) fb.append("不知道就说不知道，好习惯。正确答案已标绿，这题进错题本。");
                    else fb.append("答错了，正确答案已标绿，这题进错题本。");
                    if (!q.explain.isEmpty()) fb.append("\n").append(q.explain);
                    explain.setText(fb.toString());
                    explain.setTextColor(right ? cGreen : cRed);
                    explain.setVisibility(View.VISIBLE);
                    if (!right) addWrong(a, q);
                } });
            optBox.addView(ob);
        }
        // Redraw path for an answered question: same coloring, shorter feedback, and no call to
        // addWrong.
        if (quizSel[qi] >= 0) {
            boolean right = quizSel[qi] == q.answer;
            for (int k = 0; k < optBox.getChildCount(); k++) {
                Button b = (Button) optBox.getChildAt(k); b.setEnabled(false);
                if (k == q.answer) { b.setBackground(rounded(cGreen, 0)); b.setTextColor(cOnAccent); }
                else if (k == quizSel[qi] && !right) { b.setBackground(rounded(cRed, 0)); b.setTextColor(Color.WHITE); }
            }
            StringBuilder fb = new StringBuilder(right ? "答对了。" : "正确答案已标绿。");
            if (!q.explain.isEmpty()) fb.append("\n").append(q.explain);
            explain.setText(fb.toString());
            explain.setTextColor(right ? cGreen : cRed);
            explain.setVisibility(View.VISIBLE);
        }
        c.addView(optBox); c.addView(explain);
        return c;
    }

    /**
     * Each wrong question is stored once, keyed by "articleId|prompt"; the record copies the
     * options, answer and explanation so the wrong list can be shown without the article.
     */
    private void addWrong(final Article a, final Quiz q) {
        JSONArray w = wrongArr();
        String k = a.id + "|" + q.prompt;
        for (int i = 0; i < w.length(); i++) {
            if (k.equals(w.optJSONObject(i) != null ? w.optJSONObject(i).optString("key") : "")) return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("key", k); o.put("articleId", a.id); o.put("articleTitle", a.title);
            o.put("prompt", q.prompt);
            JSONArray oa = new JSONArray(); for (String s : q.options) oa.put(s); o.put("options", oa);
            o.put("answer", q.answer); o.put("explain", q.explain);
            o.put("ts", System.currentTimeMillis());
            w.put(o);
        } catch (Exception ignore) {}
        saveState();
    }

    // ============ Tab 2：生词本 ============
    private List<String> favKeysSorted() {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = favs().keys();
        while (it.hasNext()) keys.add(it.next());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String x, String y) {
                long ax = favs().optJSONObject(x) != null ? favs().optJSONObject(x).optLong("added") : 0;
                long ay = favs().optJSONObject(y) != null ? favs().optJSONObject(y).optLong("added") : 0;
                return ax < ay ? 1 : ax > ay ? -1 : 0;
            }
        });
        return keys;
    }
    /**
     * Lists every favorite with its mastery label, context, source and due date; each button here
     * rebuilds tab 1.
     */
    private View buildVocab() {
        LinearLayout col = vbox();
        col.addView(pageTitle("生词"));
        List<String> keys = favKeysSorted();
        col.addView(tv("共收藏 " + keys.size() + " 个词。到期复习去「复习」页。", 13, cMuted, false));
        if (keys.isEmpty()) {
            col.addView(tv("还没有收藏。去书架读一篇，点不认识的词收藏它。", 14, cMuted, false));
            return scrollPage(col);
        }
        for (final String key : keys) {
            final JSONObject fv = favs().optJSONObject(key); if (fv == null) continue;
            LinearLayout c = card();
            int lvl = fv.optInt("level", 0);
            LinearLayout head = hrow();
            head.addView(tv(fv.optString("word", key), 18, cText, true));
            head.addView(tv("  " + masteryLabel(lvl), 13, masteryColor(lvl), true));
            c.addView(head);
            StringBuilder m = new StringBuilder();
            if (!fv.optString("pos").isEmpty()) m.append(fv.optString("pos")).append(" ");
            m.append(fv.optString("meaning"));
            if (m.toString().trim().length() > 0) c.addView(tv(m.toString(), 15, cText, false));
            if (!fv.optString("context").isEmpty()) c.addView(tv("原句：" + fv.optString("context"), 13, cMuted, false));
            if (!fv.optString("articleTitle").isEmpty()) c.addView(tv("出自：" + fv.optString("articleTitle"), 12, cMuted, false));
            // A missing due time reads as 0 and shows as due now.
            long due = fv.optLong("due", 0);
            String dueStr = due <= System.currentTimeMillis() ? "已到期，可复习" :
                    "下次复习：" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(due));
            c.addView(tv(dueStr, 12, cMuted, false));
            LinearLayout row = hrow();
            row.addView(btn("看词条", false, new View.OnClickListener() {
                // Passing a null article makes the popup save an empty article id and title if the
                // user re-saves from here.
                @Override public void onClick(View v) { showWordPopup(key, fv.optString("context"), null); } }));
            row.addView(btn("删除", false, new View.OnClickListener() {
                @Override public void onClick(View v) { favs().remove(key); saveState(); toast("已删除：" + key); showTab(1); } }));
            c.addView(row); col.addView(c);
        }
        return scrollPage(col);
    }

    // ============ Tab 3：复习 ============
    private View buildReview() {
        LinearLayout col = vbox();
        col.addView(pageTitle("复习"));
        long now = System.currentTimeMillis();
        // The queue is built only when null, from every favorite due at this moment; reversing the
        // newest-first list makes the oldest additions come up first.
        if (reviewQueue == null) {
            reviewQueue = new ArrayList<>();
            for (String k : favKeysSorted()) {
                JSONObject f = favs().optJSONObject(k);
                if (f != null && f.optLong("due", 0) <= now) reviewQueue.add(k);
            }
            Collections.reverse(reviewQueue); reviewPos = 0; reviewRevealed = false;
        }
        while (reviewPos < reviewQueue.size() && !favs().has(reviewQueue.get(reviewPos))) reviewPos++;

        if (reviewPos >= reviewQueue.size()) {
            col.addView(tv(reviewQueue.isEmpty() ? "现在没有到期的生词。读新文章、收藏新词，明天再来。" :
                    "这一轮复习完了，干得好。", 15, cText, false));
            col.addView(btn("重新检查到期词", false, new View.OnClickListener() {
                public void onClick(View v) { reviewQueue = null; showTab(2); } }));
        } else {
            final String key = reviewQueue.get(reviewPos);
            // Non-null here, because the loop above advanced past every key missing from the
            // favorites.
            final JSONObject fv = favs().optJSONObject(key);
            col.addView(tv("到期复习 " + (reviewPos + 1) + " / " + reviewQueue.size() + "（先看词，自己想意思，再点开看答案）",
                    13, cMuted, false));

            LinearLayout card = card();
            TextView wd = tv(fv.optString("word", key), 30, cText, true); wd.setGravity(Gravity.CENTER);
            wd.setPadding(0, dp(18), 0, dp(6)); card.addView(wd);
            if (!fv.optString("context").isEmpty()) {
                TextView ctx = tv("原句：" + fv.optString("context"), 14, cMuted, false);
                ctx.setGravity(Gravity.CENTER); card.addView(ctx);
            }

            if (!reviewRevealed) {
                Button b = btn("点开看答案", true, new View.OnClickListener() {
                    // Reveal sets the flag and re-renders tab 2, which keeps the queue and
                    // position.
                    public void onClick(View v) { reviewRevealed = true; showTab(2); } });
                LinearLayout cen = hrow(); cen.setGravity(Gravity.CENTER); cen.addView(b); card.addView(cen);
            } else {
                DictEntry de = lookup(key);
                if (de != null) {
                    if (!de.ukIpa.isEmpty()) card.addView(tv("英式 " + de.ukIpa, 15, cMuted, false));
                    if (!de.usIpa.isEmpty()) card.addView(tv("美式 " + de.usIpa, 15, cMuted, false));
                }
                StringBuilder m = new StringBuilder();
                if (!fv.optString("pos").isEmpty()) m.append(fv.optString("pos")).append(" ");
                m.append(fv.optString("meaning"));
                // The meaning comes from the favorite's saved copy, not the current dictionary,
                // with a placeholder when none was saved.
                card.addView(tv(m.toString().trim().isEmpty() ? "（收藏时词典无释义）" : m.toString(), 17, cText, false));
                if (de != null && !de.example.isEmpty()) {
                    card.addView(tv("例句：" + de.example + (de.exampleZh.isEmpty() ? "" : "\n" + de.exampleZh), 14, cMuted, false));
                }
                if (de != null) {
                    LinearLayout ar = hrow();
                    if (!de.humanUk.isEmpty()) { final String p = de.humanUk; ar.addView(btn("▶ 英式真人", false,
                            new View.OnClickListener() { public void onClick(View v) { playAsset(p); } })); }
                    if (!de.humanUs.isEmpty()) { final String p = de.humanUs; ar.addView(btn("▶ 美式真人", false,
                            new View.OnClickListener() { public void onClick(View v) { playAsset(p); } })); }
                    if (de.synthOffset >= 0 && de.synthLen > 0) {
                        final long off = de.synthOffset, len = de.synthLen;
                        ar.addView(btn("▶ 合成", false, new View.OnClickListener() { public void onClick(View v) { playSynth(off, len); } }));
                    }
                    if (ar.getChildCount() > 0) card.addView(ar);
                }
                LinearLayout judge = hrow();
                judge.addView(btn("没记住", false, new View.OnClickListener() {
                    public void onClick(View v) { judgeReview(key, false); } }));
                judge.addView(btn("记住了", true, new View.OnClickListener() {
                    public void onClick(View v) { judgeReview(key, true); } }));
                card.addView(judge);
                // Explains to the user the interval rule applied by judgeReview.
                card.addView(tv("记住了：间隔按 1→3→7→15 天拉长；没记住：回到新收藏，明天再来。", 12, cMuted, false));
            }
            col.addView(card);
        }

        col.addView(sectionTitle("错题本（" + wrongArr().length() + " 题）"));
        if (wrongArr().length() == 0) {
            col.addView(tv("还没有错题。阅读理解答错或选「不知道」的题会进这里。", 14, cMuted, false));
        } else {
            for (int i = 0; i < wrongArr().length(); i++) {
                final JSONObject entry = wrongArr().optJSONObject(i); if (entry == null) continue;
                // The index is captured so removal can drop this exact entry.
                final int idx = i;
                LinearLayout c = card();
                c.addView(tv(entry.optString("prompt"), 15, cText, true));
                JSONArray opt = entry.optJSONArray("options");
                int ansIdx = entry.optInt("answer", 0);
                if (opt != null && ansIdx >= 0 && ansIdx < opt.length())
                    c.addView(tv("正确答案：" + opt.optString(ansIdx), 14, cGreen, false));
                if (!entry.optString("explain").isEmpty()) c.addView(tv(entry.optString("explain"), 14, cMuted, false));
                if (!entry.optString("articleTitle").isEmpty()) c.addView(tv("出自：" + entry.optString("articleTitle"), 12, cMuted, false));
                LinearLayout r = hrow();
                r.addView(btn("重读原文", false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Linear search by id; the toast covers a wrong entry whose article is not
                        // in the loaded list.
                        for (Article a : articles) if (a.id.equals(entry.optString("articleId"))) { openReader(a); return; }
                        toast("原文不在书架里了"); } }));
                r.addView(btn("已弄懂，移出", false, new View.OnClickListener() {
                    public void onClick(View v) {
                        JSONArray na = new JSONArray();
                        // Copies every other entry into a new array and replaces "wrong" with it.
                        for (int j = 0; j < wrongArr().length(); j++) if (j != idx) na.put(wrongArr().opt(j));
                        try { state.put("wrong", na); } catch (Exception ignore) {}
                        saveState(); showTab(2); } }));
                c.addView(r); col.addView(c);
            }
        }
        return scrollPage(col);
    }
    /**
     * "Remembered" raises the level by one, capped at 4, and sets the due time from INTERVAL_DAYS;
     * for example, level 2 becomes 3 and waits 7 days. "Forgot" resets the level to 0, due in one
     * day.
     */
    private void judgeReview(String key, boolean ok) {
        JSONObject fv = favs().optJSONObject(key);
        if (fv != null) {
            int lvl = fv.optInt("level", 0);
            try {
                if (ok) {
                    lvl = Math.min(lvl + 1, INTERVAL_DAYS.length);
                    fv.put("level", lvl);
                    // Index level minus 1, clamped to 0..3, so levels 1 through 4 map to 1, 3, 7
                    // and 15 days.
                    int days = INTERVAL_DAYS[Math.min(Math.max(lvl - 1, 0), INTERVAL_DAYS.length - 1)];
                    fv.put("due", System.currentTimeMillis() + days * DateUtils.DAY_IN_MILLIS);
                } else {
                    fv.put("level", 0);
                    fv.put("due", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
                }
                favs().put(key, fv);
                // reviewCount counts every judgment, right or wrong.
                state.put("reviewCount", state.optInt("reviewCount", 0) + 1);
            } catch (Exception ignore) {}
            saveState();
        }
        // Counts as a study day and advances even if the word vanished, so the session never gets
        // stuck on it.
        touchDay(); reviewPos++; reviewRevealed = false;
        showTab(2);
    }

    // ============ Tab 4：统计 ============
    private View buildStats() {
        LinearLayout col = vbox();
        col.addView(pageTitle("统计"));
        col.addView(tv("全部是这台手机上的真实本地记录，不联网、不上报。", 13, cMuted, false));
        long now = System.currentTimeMillis();
        int fresh = 0, learning = 0, mastered = 0, dueNow = 0;
        Iterator<String> it = favs().keys();
        while (it.hasNext()) {
            JSONObject fv = favs().optJSONObject(it.next()); if (fv == null) continue;
            int lvl = fv.optInt("level", 0);
            if (lvl >= 3) mastered++; else if (lvl >= 1) learning++; else fresh++;
            if (fv.optLong("due", 0) <= now) dueNow++;
        }
        // The read count is the number of keys in the read map, which can include ids not among
        // the loaded articles.
        String[][] rows = {
                {"已读篇数", readMap().length() + " / " + articles.size() + " 篇"},
                {"收藏词数", favs().length() + " 个"},
                {"新收藏", fresh + " 个"},
                {"复习中", learning + " 个"},
                {"已掌握", mastered + " 个"},
                {"现在到期", dueNow + " 个"},
                {"累计复习次数", state.optInt("reviewCount", 0) + " 次"},
                {"错题本", wrongArr().length() + " 题"},
                {"连续学习天数", streakDays() + " 天"}
        };
        LinearLayout st = card();
        for (String[] r : rows) {
            LinearLayout row = hrow();
            row.addView(tv(r[0], 15, cMuted, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            row.addView(tv(r[1], 16, cText, true));
            row.setPadding(0, dp(6), 0, dp(6)); st.addView(row);
        }
        col.addView(st);
        return scrollPage(col);
    }

    // ============ Tab 5：我 ============
    private View buildMe() {
        // Builds the settings, backup, about and reference sections; each setting button saves and
        // re-renders this tab.
        LinearLayout col = vbox();
        col.addView(pageTitle("我"));
        col.addView(tv("全部完整版：无登录、无会员、无付费、无广告、无试用锁定，零联网。", 13, cMuted, false));

        col.addView(sectionTitle("设置"));
        LinearLayout st = card();
        st.addView(tv("字号", 15, cText, true));
        LinearLayout fr = hrow();
        String[] fl = {"小", "中", "大"};
        for (int i = 0; i < fl.length; i++) {
            final int v = i;
            // With no stored value, font 1 (medium) is shown as selected.
            boolean sel = settings().optInt("font", 1) == i;
            fr.addView(btn(fl[i], sel, new View.OnClickListener() {
                public void onClick(View w) {
                    try { settings().put("font", v); } catch (Exception ignore) {}
                    // Re-rendering tab 4 applies the new size here; other pages pick it up when
                    // they are next built.
                    saveState(); showTab(4); } }));
        }
        st.addView(fr);
        st.addView(tv("明暗模式", 15, cText, true));
        LinearLayout tr = hrow();
        String[] tl = {"随系统", "浅色", "深色"};
        for (int i = 0; i < tl.length; i++) {
            final int v = i;
            boolean sel = settings().optInt("theme", 0) == i;
            tr.addView(btn(tl[i], sel, new View.OnClickListener() {
                public void onClick(View w) {
                    try { settings().put("theme", v); } catch (Exception ignore) {}
                    // Colors are copied into views at creation, so a theme change recomputes them
                    // and rebuilds the shell before redrawing.
                    saveState(); applyThemeColors(); buildShell(); showTab(4); } }));
        }
        st.addView(tr);
        col.addView(st);

        col.addView(sectionTitle("数据备份"));
        LinearLayout bk = card();
        bk.addView(tv("收藏、错题、已读、统计与设置都在下面这段 JSON 里。导出：点按钮复制，粘贴到别处保存；导入：把备份文本粘贴进来再点导入。也可写一份文件到应用外部目录。", 13, cMuted, false));
        final EditText bakText = new EditText(this);
        bakText.setHint("备份 JSON 文本粘贴到这里");
        bakText.setTextColor(cText); bakText.setHintTextColor(cMuted);
        bakText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bakText.setMinLines(4); bakText.setMaxLines(8);
        bakText.setBackground(rounded(cBg, cBorder)); bakText.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams btlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        btlp.setMargins(0, dp(8), 0, dp(4)); bakText.setLayoutParams(btlp);
        bk.addView(bakText);
        LinearLayout br = hrow();
        br.addView(btn("导出（复制）", true, new View.OnClickListener() {
            public void onClick(View v) {
                // Exports the whole state JSON, including settings, both into the text box and
                // onto the clipboard.
                String txt = state.toString(); bakText.setText(txt);
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("english-reading-backup", txt));
                toast("已复制到剪贴板"); } }));
        br.addView(btn("导入", false, new View.OnClickListener() {
            public void onClick(View v) {
                String txt = bakText.getText().toString().trim();
                if (txt.isEmpty()) { toast("先把备份文本粘贴进来"); return; }
                try {
                    JSONObject obj = new JSONObject(txt);
                    // Needs at least one of favs, read or settings; the thrown exception and any
                    // parse error both end in the same failure toast.
                    if (!obj.has("favs") && !obj.has("read") && !obj.has("settings")) throw new Exception("不是本应用的备份");
                    // Replaces the state as a whole, drops the review queue, and rebuilds the
                    // theme because the imported settings may differ.
                    state = obj; reviewQueue = null; saveState();
                    applyThemeColors(); buildShell();
                    showTab(4); toast("导入成功");
                } catch (Exception e) { toast("导入失败：文本不是有效的备份 JSON"); }
            } }));
        br.addView(btn("写文件", false, new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Returns null when external storage is unavailable; the fixed file name means
                    // each write replaces the previous backup.
                    File dir = getExternalFilesDir(null);
                    if (dir == null) { toast("外部目录不可用"); return; }
                    File f = new File(dir, "english-reading-backup.json");
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(state.toString().getBytes(StandardCharsets.UTF_8)); fos.close();
                    toast("已写到：" + f.getAbsolutePath());
                } catch (Exception e) { toast("写文件失败：" + e.getMessage()); }
            } }));
        bk.addView(br);
        col.addView(bk);

        col.addView(sectionTitle("关于"));
        LinearLayout ab = card();
        ab.addView(tv("从阅读里学英语 v4.0（全本地版）\n逐句精读真文章：点词查词、收藏生词、按间隔复习、文末做阅读理解。\n学习数据只存在这台手机本地；真人录音与合成音逐条标注，不冒充。", 14, cText, false));
        col.addView(ab);

        col.addView(sectionTitle("参考来源"));
        // Each row has five fields: name, license, status, use and note, shown as one card per row
        // below.
        String[][] refs = {
            {"ECDICT（英汉词典数据）", "MIT", "已用", "词条中文释义与词性", "开源词典，署名使用"},
            {"ipa-dict（英/美音标）", "CC BY-SA", "已用", "词条英式、美式 IPA", "同许可可分享；无数据的口音不显示"},
            {"Wikimedia Commons / Lingua Libre 真人录音", "CC BY / CC BY-SA（逐条）", "已用", "单词真人发音（英/美分开）", "真人朗读，按钮标「真人」；缺的口音不冒充"},
            {"Project Gutenberg", "公有领域", "已用", "阅读文章原文", "作者与书名随文标注"},
            {"自家课程原创", "自有", "已用", "逐句中文翻译、语法精讲、重点词、阅读理解题", "为本应用原创编写"},
            {"合成语音（TTS 预生成）", "自有生成", "已用", "无真人录音的词音与句子朗读", "逐条标「合成/合成音」，不冒充真人"},
        };
        for (String[] r : refs) {
            LinearLayout row = card();
            row.addView(tv(r[0], 15, cText, true));
            row.addView(tv("许可：" + r[1] + "　状态：" + r[2], 13, cMuted, false));
            row.addView(tv("用途：" + r[3], 13, cMuted, false));
            row.addView(tv("备注：" + r[4], 13, cMuted, false));
            col.addView(row);
        }
        return scrollPage(col);
    }
}

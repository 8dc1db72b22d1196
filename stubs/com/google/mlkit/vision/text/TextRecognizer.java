// Stand-in for ML Kit's text recognizer, whose native recognizer does not load on the JVM: it hands
// the bitmap on to Debian's tesseract (spa+eng, hOCR output) and builds Text from what tesseract
// read: blocks, lines and words with their boxes, confidences, baseline angles and languages.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextRecognizer implements Closeable {
    private static final Pattern HOCR_ITEM = Pattern.compile(
        "class='(ocr_carea|ocr_par|ocr_line|ocr_caption|ocr_header|ocr_textfloat|ocrx_word)'([^>]*)>([^<]*)");
    private static final Pattern BBOX = Pattern.compile("bbox (\\d+) (\\d+) (\\d+) (\\d+)");
    private static final Pattern LANG = Pattern.compile("lang='([^']*)'");
    private static final Pattern BASELINE = Pattern.compile("baseline (-?[\\d.]+)");
    private static final Pattern WORD_CONFIDENCE = Pattern.compile("x_wconf (\\d+)");

    TextRecognizer() {
    }

    /**
     * Unlike ML Kit, which recognises in the background and completes the task later, this stub
     * runs tesseract on the calling thread and returns a task that is already complete, holding
     * either the Text or the error.
     */
    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(parseHocr(runTesseract(image.getBitmapInternal())));
        } catch (Exception error) {
            return Tasks.forException(error);
        }
    }

    /**
     * Empty body here, while ML Kit's close releases the recognizer's resources; in this stub,
     * process still works after close.
     */
    @Override
    public void close() {
    }

    private static String runTesseract(Bitmap bitmap) throws Exception {
        File image = File.createTempFile("ocr-", ".png");
        try {
            try (FileOutputStream output = new FileOutputStream(image)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("ocr_image_encode_failed");
                }
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", "spa+eng", "hocr")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            String hocr = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract_failed");
            return hocr;
        } finally {
            image.delete();
        }
    }

    static Text parseHocr(String hocr) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        Rect blockBox = null;
        List<Text.Line> lines = new ArrayList<>();
        Rect lineBox = null;
        float lineAngle = 0f;
        List<Text.Element> words = new ArrayList<>();
        String language = "und";
        Matcher item = HOCR_ITEM.matcher(hocr);
        while (item.find()) {
            String kind = item.group(1);
            String attributes = item.group(2);
            if ("ocrx_word".equals(kind)) {
                String word = unescape(item.group(3)).trim();
                Matcher confidence = WORD_CONFIDENCE.matcher(attributes);
                if (!word.isEmpty() && lineBox != null) {
                    float value = confidence.find() ? Integer.parseInt(confidence.group(1)) / 100f : 0f;
                    words.add(new Text.Element(word, box(attributes), value, lineAngle, language));
                }
                continue;
            }
            if ("ocr_par".equals(kind)) {
                Matcher lang = LANG.matcher(attributes);
                language = lang.find() ? lang.group(1) : "und";
                continue;
            }
            addLine(lines, lineBox, lineAngle, language, words);
            words = new ArrayList<>();
            if ("ocr_carea".equals(kind)) {
                addBlock(blocks, blockTexts, blockBox, lines);
                lines = new ArrayList<>();
                blockBox = box(attributes);
                lineBox = null;
            } else {
                lineBox = box(attributes);
                Matcher baseline = BASELINE.matcher(attributes);
                lineAngle = baseline.find()
                    ? (float) Math.toDegrees(Math.atan(Double.parseDouble(baseline.group(1))))
                    : 0f;
            }
        }
        addLine(lines, lineBox, lineAngle, language, words);
        addBlock(blocks, blockTexts, blockBox, lines);
        return new Text(String.join("\n", blockTexts), blocks);
    }

    private static void addLine(List<Text.Line> lines, Rect box, float angle, String language,
                                List<Text.Element> words) {
        if (box == null || words.isEmpty()) return;
        List<String> texts = new ArrayList<>();
        float confidence = 0f;
        for (Text.Element word : words) {
            texts.add(word.getText());
            confidence += word.getConfidence();
        }
        lines.add(new Text.Line(String.join(" ", texts), box, confidence / words.size(), angle, language, words));
    }

    private static void addBlock(List<Text.TextBlock> blocks, List<String> blockTexts, Rect box,
                                 List<Text.Line> lines) {
        if (box == null || lines.isEmpty()) return;
        List<String> texts = new ArrayList<>();
        for (Text.Line line : lines) texts.add(line.getText());
        String text = String.join("\n", texts);
        blocks.add(new Text.TextBlock(text, box, lines));
        blockTexts.add(text);
    }

    private static Rect box(String attributes) {
        Matcher bbox = BBOX.matcher(attributes);
        if (!bbox.find()) return new Rect();
        return new Rect(
            Integer.parseInt(bbox.group(1)),
            Integer.parseInt(bbox.group(2)),
            Integer.parseInt(bbox.group(3)),
            Integer.parseInt(bbox.group(4)));
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}

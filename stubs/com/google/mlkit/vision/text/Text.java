// Stand-in for ML Kit's recognised text: blocks of lines of elements, as TextRecognizer builds them
// from tesseract's output.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    static Point[] corners(Rect box) {
        return new Point[] {
            new Point(box.left, box.top),
            new Point(box.right, box.top),
            new Point(box.right, box.bottom),
            new Point(box.left, box.bottom)
        };
    }

    public static class TextBlock extends Element {
        private final List<Line> lines;

        TextBlock(String text, Rect box, List<Line> lines) {
            super(text, box, 0f, 0f, lines.get(0).getRecognizedLanguage());
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends Element {
        private final List<Element> elements;

        Line(String text, Rect box, float confidence, float angle, String language, List<Element> elements) {
            super(text, box, confidence, angle, language);
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;
        private final Rect box;
        private final float confidence;
        private final float angle;
        private final String language;

        Element(String text, Rect box, float confidence, float angle, String language) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
            this.angle = angle;
            this.language = language;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        /**
         * Corners here are always the four corners of the axis-aligned box, clockwise from
         * top-left, so unlike ML Kit, whose corner points can follow the tilt of rotated text,
         * they never show any rotation.
         */
        public Point[] getCornerPoints() {
            return corners(box);
        }

        public float getConfidence() {
            return confidence;
        }

        public float getAngle() {
            return angle;
        }

        public String getRecognizedLanguage() {
            return language;
        }
    }
}

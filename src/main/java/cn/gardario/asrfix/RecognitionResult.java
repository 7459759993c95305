/*
 * Parses recognizer output in which tags mark up text lines and the last line holds a numeric
 * score. parseResult fills text and confidence. parseLines fills results and confidence, and
 * rawMode chooses whether tags are stripped first. filterByConfidence and parseScore are static
 * helpers that apply the same last-line-is-score rule to a plain string.
 */
package cn.gardario.asrfix;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RecognitionResult {
    public String text;
    public float confidence;
    /**
     * Raw list of result lines; parseLines clears it on every call, even when the input is null or
     * empty.
     */
    public List results = new ArrayList();
    public boolean rawMode = true;

    @Override
    public String toString() {
        return this.text != null && this.text.length() > 0? this.text + "\n" + this.confidence:"";
    }

    public boolean parseResult(String result) {
        // text is reset first, so a failed parse leaves it empty rather than holding the previous
        // value.
        this.text = "";
        if(result == null) {
            return false;
        } else if(result.length() == 0) {
            return false;
        } else {
            Pattern regex = Pattern.compile("<s>|</s>");
            Pattern regex1 = Pattern.compile("<[\\w]*>");
            Pattern regex2 = Pattern.compile("<[\\w]*>");
            // The order matters: tags are replaced with newlines, then slashes are removed, which
            // turns closing tags into bare tags that regex2 then deletes. For example,
            // "<s>hello\n-2.5</s>" becomes "hello\n-2.5".
            result = regex2.matcher(regex1.matcher(regex.matcher(result).replaceAll("")).replaceAll("\n").replaceAll("/", "").replaceAll("\n\n", "\n")).replaceAll("");
            String[] parts = result.split("\n");
            // -25 is kept only when no score line exists; a score line that cannot be parsed gives
            // -100 instead.
            this.confidence = -25.0F;
            int length = parts.length - 1;
            if(length > 0) {
                // the last line holds the score
                this.confidence = parseScore(parts[length]);
                if(length == 1) {
                    this.text = parts[0];
                } else {
                    // With three or more lines, only the first and second-to-last are joined, and
                    // any lines between them are dropped.
                    this.text = parts[0] + parts[length - 1];
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public boolean parseLines(String text) {
        this.results.clear();
        if(text == null) {
            return false;
        } else if(text.length() == 0) {
            return false;
        } else if(false == this.rawMode) {
            String[] lines = text.split("\n");
            this.confidence = -25.0F;
            int length1 = lines.length - 1;
            if(length1 > 0) {
                this.confidence = parseScore(lines[length1]);

                for(int i = 0; i < length1; ++i) {
                    this.results.add(lines[i]);
                }

                return true;
            } else {
                return false;
            }
        } else {
            Pattern regex = Pattern.compile("<s>|</s>");
            Pattern regex1 = Pattern.compile("<[\\w]*>");
            Pattern regex2 = Pattern.compile("<[\\w]*>");
            // Unlike parseResult, tags are deleted rather than turned into newlines, so only line
            // breaks already in the input separate results.
            String[] parts = regex2.matcher(regex1.matcher(regex.matcher(text).replaceAll("")).replaceAll("").replaceAll("/", "")).replaceAll("").split("\n");
            this.confidence = -25.0F;
            int length = parts.length - 1;
            if(length > 0) {
                this.confidence = parseScore(parts[length]);

                for(int i = 0; i < length; ++i) {
                    this.results.add(parts[i]);
                }

                return true;
            }

            return false;
        }
    }

    public static String filterByConfidence(float confidence, String result) {
        String[] parts = result.split("\n");
        int length = parts.length - 1;
        if(length > 0) {
            float score = parseScore(parts[length]);
            // For example, a threshold of -10 with "hi\n-3.0" keeps "hi", while a threshold of -2
            // returns "".
            if(confidence > score) {
                return "";
            } else {
                String t = parts[length];
                // replace removes every occurrence of the score text, not just the last line.
                result = result.replace(t, "");
                return result.trim();
            }
        } else {
            return result;
        }
    }

    public static float parseScore(String line) {
        float score = -100.0F;

        try {
            // Any failure, including a null line, is caught and yields the -100 sentinel.
            score = Float.parseFloat(line);
        } catch (Exception e) {
            score = -100.0F;
        }

        return score;
    }
}

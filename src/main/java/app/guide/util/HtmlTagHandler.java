package app.guide.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Lists for Html.fromHtml: each item of a <ul> on its own line after a bullet, each item of an
 * <ol> after its number, nested lists indented. Other tags are left to Html.
 */
public class HtmlTagHandler implements Html.TagHandler {
    private static final String BULLET = "\u2022 ";
    private static final String INDENT = "    ";

    /**
     * The lists open at this point, innermost first: 0 for a <ul>, the next item's number for an <ol>
     */
    private final Deque<int[]> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(new int[]{tag.equalsIgnoreCase("ol") ? 1 : 0});
            } else {
                lists.poll();
            }
            startLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startLine(output);
            if (opening) {
                int[] list = lists.peek();
                for (int level = 1; level < lists.size(); level++) {
                    output.append(INDENT);
                }
                output.append(list != null && list[0] > 0 ? (list[0]++) + ". " : BULLET);
            }
        }
    }

    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}

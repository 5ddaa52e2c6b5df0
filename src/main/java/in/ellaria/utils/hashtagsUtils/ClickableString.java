/*
 * Turns a TextView's text into styled, clickable spans word by word. Both setClickableString
 * overloads split the text on single spaces and wrap each word in a ClickableString. The type
 * comes from the word's first character or from a full web-URL match. They then append each word
 * plus one space to a SimplifySpanBuild bound to the view, and replace the view's text with the
 * built result. URL and hashtag words get click handlers that call the passed listener. Other
 * words are plain text, except in the header_tip view, where they are grey and clickable too. The
 * overload with a linkify flag differs only in leaving URL words plain when the flag is false.
 */
package in.ellaria.utils.hashtagsUtils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import in.ellaria.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Pairs one space-free word with the category that decides how it is drawn; instances live only in
 * the temporary lists built by setClickableString.
 */
public class ClickableString {

    /**
     * setType accepts any int. A value other than url or hashTag (name included) falls to the
     * default branch, which draws the word as normal text.
     */
    public static final int hashTag=1;
    public static final int name=2;
    public static final int url=3;
    public static final int normal=4;
    private String word;
    private int type;

    public ClickableString(String word, int type) {
        this.setWord(word);
        this.setType(type);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWord() {
        return word;
    }

    private void setWord(String word) {
        this.word = word;
    }

    /**
     * Reads the view's current text, so it must be called after the text is set; if nothing is
     * rebuilt the view keeps its text unchanged.
     */
    public static void setClickableString(final TextView tv, final Context context,
                                          OnClickableSpanListener spanListener){
        String message=tv.getText().toString();
        // Text that is empty or only one visible character after trimming is skipped, e.g. " a "
        // trims to length 1 and the view is left as it was.
        if(message.trim().length() > 1){
            ArrayList<ClickableString> clickableStringArrayList=new ArrayList<>();
            // Splitting on a single space keeps runs of spaces: "a  b" gives "a", "", "b", and the
            // empty word is later written as one space, so the gap survives; trailing spaces are
            // dropped by split, and newlines stay inside a word.
            String[] words=message.split(" ");
            for (String word : words) {
                ClickableString cs=new ClickableString(word,normal);
                if (word.startsWith("@")){
                    cs.setType(name);
                }else if(word.startsWith("#")){
                    cs.setType(hashTag);
                }else {
                  // matches() requires the whole word to be a web URL, not merely to contain one.
                  Matcher matcher=Patterns.WEB_URL.matcher(word);
                  if (matcher.matches()){
                      cs.setType(url);
                  }else {
                      cs.setType(normal);
                  }
                }
                clickableStringArrayList.add(cs);
            }
            SimplifySpanBuild simplifySpanBuild=new SimplifySpanBuild(context,tv);
            for (ClickableString clickableString : clickableStringArrayList) {
                switch (clickableString.getType()){
                    case url:
                        // Each unit gets the word plus a space, so the rebuilt text ends in a
                        // space even when the original did not.
                        simplifySpanBuild.appendSpecialUnit(new SpecialTextUnit(clickableString.getWord()+" ")
                                .setSpecialTextColor(Color.BLUE)
                                .setSpecialClickableUnit(new SpecialClickableUnit(spanListener).showUnderline()
                                        .setPressBgColor(ContextCompat.getColor(context, R.color.gray))));
                        break;
                    case hashTag:
                        simplifySpanBuild.appendSpecialUnit(new SpecialTextUnit(clickableString.getWord()+" ")
                                .setSpecialTextColor(Color.parseColor("#15c096"))
                                .setSpecialClickableUnit(new SpecialClickableUnit(spanListener)));
                        break;
                    case name:
                    default:
                        // For the header_tip view every word that is neither URL nor hashtag is
                        // also routed to the listener, making the whole tip clickable in grey.
                        if(tv.getId()==R.id.header_tip) {// to handel header tip color
                            simplifySpanBuild.appendSpecialUnit(new SpecialTextUnit(clickableString.getWord() + " ")
                                    .setSpecialTextColor(ContextCompat.getColor(context, R.color.grey_text))
                                    .setSpecialClickableUnit(new SpecialClickableUnit(spanListener)));
                        }else {
                            simplifySpanBuild.appendNormalText(clickableString.getWord()+" ");
                        }
                }
            }
          tv.setText(simplifySpanBuild.build());
        }
    }
    /**
     * Same as the overload above, but when linkify is false a word matching a web URL keeps the
     * normal type set in the constructor, so it is drawn as plain text.
     */
    public static void setClickableString(final TextView tv, final Context context,
                                          OnClickableSpanListener spanListener,
                                          boolean linkify){
        String message=tv.getText().toString();
        if(message.trim().length() > 1){
            ArrayList<ClickableString> clickableStringArrayList=new ArrayList<>();
            String[] words=message.split(" ");
            for (String word : words) {
                ClickableString cs=new ClickableString(word,normal);
                if (word.startsWith("@")){
                    cs.setType(name);
                }else if(word.startsWith("#")){
                    cs.setType(hashTag);
                }else {
                   if (Patterns.WEB_URL.matcher(word).matches()){
                       if (linkify){
                           cs.setType(url);
                       }
                   }else {
                       cs.setType(normal);
                   }
                }
                clickableStringArrayList.add(cs);
            }
            SimplifySpanBuild simplifySpanBuild=new SimplifySpanBuild(context,tv);
            for (ClickableString clickableString : clickableStringArrayList) {
                switch (clickableString.getType()){
                    case url:
                        simplifySpanBuild.appendSpecialUnit(new SpecialTextUnit(clickableString.getWord()+" ")
                                .setSpecialTextColor(Color.BLUE)
                                .setSpecialClickableUnit(new SpecialClickableUnit(spanListener).showUnderline()
                                        .setPressBgColor(ContextCompat.getColor(context, R.color.gray))));
                        break;
                    case hashTag:
                        simplifySpanBuild.appendSpecialUnit(new SpecialTextUnit(clickableString.getWord()+" ")
                                .setSpecialTextColor(Color.parseColor("#15c096"))
                                .setSpecialClickableUnit(new SpecialClickableUnit(spanListener)));
                        break;
                    case name:
                    default:
                        if(tv.getId()==R.id.header_tip) {// to handel header tip color
                            simplifySpanBuild.appendSpecialUnit(new SpecialTextUnit(clickableString.getWord() + " ")
                                    .setSpecialTextColor(ContextCompat.getColor(context, R.color.grey_text))
                                    .setSpecialClickableUnit(new SpecialClickableUnit(spanListener)));
                        }else {
                            simplifySpanBuild.appendNormalText(clickableString.getWord()+" ");
                        }
                }
            }
            tv.setText(simplifySpanBuild.build());
        }
    }
    /**
     * Prints the word and its numeric type, e.g. ClickableString{word='#fun', type=1}.
     */
    @Override
    public String toString() {
        return "ClickableString{" +
                "word='" + word + '\'' +
                ", type=" + type +
                '}';
    }
}

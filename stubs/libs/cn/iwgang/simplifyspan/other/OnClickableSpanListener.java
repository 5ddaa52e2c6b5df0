// Stand-in for cn.iwgang.simplifyspan.other.OnClickableSpanListener (the SimplifySpan library, not
// served by any registry): called when a clickable unit of a built text is clicked, with the
// TextView and the unit's text exactly as it was appended.
package cn.iwgang.simplifyspan.other;

import android.widget.TextView;

public interface OnClickableSpanListener {
    void onClick(TextView tv, String clickText);
}

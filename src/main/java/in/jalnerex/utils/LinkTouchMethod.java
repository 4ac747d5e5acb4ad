/*
 * A LinkMovementMethod that, when the finger lifts, finds the URLSpan under the touch and passes
 * its URL to a listener instead of opening it. Every other touch action goes to the base class.
 */
package in.jalnerex.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMethod extends LinkMovementMethod {
	public interface UrlClickListener {
		public void onUrlClicked(String url);
	}
	UrlClickListener listener;
	public LinkTouchMethod(UrlClickListener listener) {
		super();
		this.listener = listener;
	}
	
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    	
    	if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Removes the padding and adds the scroll offset, which turns view coordinates into text
        // layout coordinates.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        
        // A zero-length range returns spans that cover the offset. Only the first one is reported.
        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
        if (link.length != 0) {
        	listener.onUrlClicked(link[0].getURL());
        }
        // The lift is consumed even when no link was hit.
        return true;
    }
}

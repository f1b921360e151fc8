/*
 * A compound view showing a title, value and subtitle, built like PrimaryKpi: each constructor
 * inflates the layout and binds the three labels before any setter runs. Its XML tag can preset
 * both the title and the subtitle.
 */
package in.zalrelin.android.ethermine.ui.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.zalrelin.android.ethermine.R;

public class SecondaryKpi extends FrameLayout {

    private TextView lblTitle, lblValue, lblSubtitle;

    public SecondaryKpi(@NonNull Context context) {
        super(context);
        performInitialSetup();
    }

    public SecondaryKpi(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        performInitialSetup();
    }

    public SecondaryKpi(@NonNull Context context, @Nullable AttributeSet attrs,
                      @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        performInitialSetup();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SecondaryKpi(@NonNull Context context, @Nullable AttributeSet attrs,
                      @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        performInitialSetup();
    }

    public void setTitle(String title) {
        lblTitle.setText(title);
    }

    public void setValue(String value) {
        lblValue.setText(value);
    }

    public void setSubtitle(String unit) {
        lblSubtitle.setText(unit);
    }

    private void performInitialSetup() {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.view_kpi_secondary, this, true);

        lblTitle = vg.findViewById(R.id.lblTitle);
        lblValue = vg.findViewById(R.id.lblValue);
        lblSubtitle = vg.findViewById(R.id.lblSubtitle);

        // A String tag is split on newlines: the first line becomes the title and the second the
        // subtitle. So "Balance\nUSD" sets both, a tag with no newline sets only the title, and
        // any lines after the second are ignored.
        if (getTag() instanceof String) {
            String[] vals = ((String) getTag()).split("\n");
            if (vals.length > 0) lblTitle.setText(vals[0]);
            if (vals.length > 1) lblSubtitle.setText(vals[1]);
        }
    }
}

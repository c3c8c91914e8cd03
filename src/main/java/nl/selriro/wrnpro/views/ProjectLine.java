/*
 * Compound view that inflates R.layout.project_line into itself and shows a project code and a
 * project name. These come either from the setters or from the projectCode and projectName XML
 * attributes of the MyViews styleable.
 */
package nl.selriro.wrnpro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import nl.selriro.wrnpro.R;

public class ProjectLine extends RelativeLayout {
    private final Context ctx;
    TextViewRobotoBold tvProjectCode;
    TextViewRobotoRegular tvProjectName;

    public ProjectLine(Context ctx) {
        super(ctx);
        this.ctx = ctx;
        initializeViews(null);
    }

    public ProjectLine(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.ctx = ctx;
        initializeViews(attrs);
    }

    /**
     * attrs is null when the view is built from code, so only the two text views are looked up;
     * the TypedArray is recycled once both values are read.
     */
    private void initializeViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            inflater.inflate(R.layout.project_line, this);
            tvProjectCode = findViewById(R.id.tvProjectCode);
            tvProjectName = findViewById(R.id.tvProjectName);

            if (attrs != null) {
                TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.MyViews, 0, 0);
                this.setProjectCode(a.getString(R.styleable.MyViews_projectCode));
                this.setProjectName(a.getString(R.styleable.MyViews_projectName));
                a.recycle();
            }
        }
    }

    /**
     * Null or empty input clears the text instead of leaving the old value.
     */
    public void setProjectCode(String s) {
        if (s != null && !s.isEmpty()) {
            tvProjectCode.setText(s);
        } else {
            tvProjectCode.setText("");
        }
    }

    public void setProjectName(String s) {
        if (s != null && !s.isEmpty()) {
            tvProjectName.setText(s);
        } else {
            tvProjectName.setText("");
        }
    }


    /**
     * id is a colour resource id, resolved and applied as the background of the view with id rl.
     */
    public void setColor(int id) {
        findViewById(R.id.rl).setBackgroundColor(getResources().getColor(id));
    }
}

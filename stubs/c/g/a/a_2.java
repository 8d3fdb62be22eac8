// Stand-in for the file-picker library's builder: starts c.g.a.PickerActivity for a result.
package c.g.a;

import android.app.Activity;
import android.content.Intent;
import java.util.regex.Pattern;

public class a_2 {
    private Activity activity;
    private int requestCode;
    private Pattern pattern;
    private boolean filterDirectories;
    private String title;

    public a_2() {
    }

    public a_2 d(Activity activity) {
        this.activity = activity;
        return this;
    }

    public a_2 g(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public a_2 e(Pattern pattern) {
        this.pattern = pattern;
        return this;
    }

    public a_2 f(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public a_2 h(String title) {
        this.title = title;
        return this;
    }

    public void c() {
        if (activity == null) {
            throw new IllegalStateException("No activity set");
        }
        Intent intent = new Intent(activity, PickerActivity.class);
        if (pattern != null) {
            intent.putExtra(PickerActivity.EXTRA_PATTERN, pattern.pattern());
        }
        if (title != null) {
            intent.putExtra(PickerActivity.EXTRA_TITLE, title);
        }
        intent.putExtra(PickerActivity.EXTRA_FILTER_DIRECTORIES, filterDirectories);
        activity.startActivityForResult(intent, requestCode);
    }
}

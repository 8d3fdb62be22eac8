// Stand-in for the file-picker library's picker screen: a plain ListView over the external storage folders.
package c.g.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PickerActivity extends Activity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_PATTERN = "pattern";
    /** Passed along; directories are always listed so the user can browse, the pattern applies to files. */
    public static final String EXTRA_FILTER_DIRECTORIES = "filter_directories";
    public static final String RESULT_FILE_PATH = "result_file_path";
    private static final String STATE_DIR = "current_dir";

    private File startDir;
    private File currentDir;
    private Pattern pattern;
    private ListView listView;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        String regex = intent.getStringExtra(EXTRA_PATTERN);
        pattern = regex == null ? null : Pattern.compile(regex);
        startDir = Environment.getExternalStorageDirectory();
        currentDir = startDir;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_DIR) != null) {
            currentDir = new File(savedInstanceState.getString(STATE_DIR));
        }
        listView = new ListView(this);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(entries.get(position)));
        setContentView(listView);
        showDirectory(currentDir);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIR, currentDir.getAbsolutePath());
    }

    /** The folder being shown. */
    public File getCurrentDirectory() {
        return currentDir;
    }

    private void onEntryClicked(File file) {
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            Intent result = new Intent();
            result.putExtra(RESULT_FILE_PATH, file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void showDirectory(File dir) {
        currentDir = dir;
        entries.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File child : children) {
                if (child.isDirectory()) {
                    entries.add(child);
                }
            }
            for (File child : children) {
                if (!child.isDirectory() && (pattern == null || pattern.matcher(child.getName()).matches())) {
                    entries.add(child);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (File entry : entries) {
            names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir.getParentFile();
        if (currentDir.equals(startDir) || parent == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            showDirectory(parent);
        }
    }
}

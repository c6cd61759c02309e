/*
 * Lists completed offline downloads at two levels on one RecyclerView: course groups first, then
 * the lessons of one chosen course, by swapping which adapter is attached. refreshData reloads
 * completed downloads from CyreToDownloadDBHelper, groups them by course title and redraws
 * whichever level selectedCourseTitle points to. It runs on create, on every resume and after each
 * confirmed delete. Tapping play sends the lesson's path, id and titles to OfflinePlayerActivity
 * as intent extras, and deletion goes through VideoDownloadManager. Back steps from the lesson
 * level to the course level before leaving the screen.
 */
package com.cyreto.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.cyreto.course.download.DownloadedLesson;
import com.cyreto.course.download.OfflineCoursesAdapter;
import com.cyreto.course.download.OfflineDownloadsAdapter;
import com.cyreto.course.download.CyreToDownloadDBHelper;
import com.cyreto.course.download.VideoDownloadManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfflineDownloadsActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private CyreToDownloadDBHelper dbHelper;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private TextView tvStorageInfo;

    // Adapters
    private OfflineCoursesAdapter coursesAdapter;
    private OfflineDownloadsAdapter lessonsAdapter;

    /**
     * allCompletedLessons is refilled on each refresh, and the other two lists are derived from
     * it; all three are cleared and refilled in place because the adapters are built with these
     * same list objects.
     */
    private final List<DownloadedLesson> allCompletedLessons = new ArrayList<>();
    private final List<OfflineCoursesAdapter.CourseSummary> courseSummaryList = new ArrayList<>();
    private final List<DownloadedLesson> currentCourseLessons = new ArrayList<>();

    /**
     * openCourseDetails sets this and showCoursesView resets it to null, so its value alone
     * decides what back and the next refresh will show.
     */
    private String selectedCourseTitle = null; // null means show Course Folder view

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_downloads);

        toolbar = findViewById(R.id.toolbarDownloads);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The arrow goes through onBackPressed so it steps back one level, just like the system
        // back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        dbHelper = new CyreToDownloadDBHelper(this);
        recyclerView = findViewById(R.id.rvDownloadedLessons);
        emptyView = findViewById(R.id.emptyDownloadsView);
        tvStorageInfo = findViewById(R.id.tvStorageInfo);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Initialize Course Folder Adapter
        coursesAdapter = new OfflineCoursesAdapter(this, courseSummaryList, summary -> openCourseDetails(summary.getCourseTitle()));

        // Initialize Lesson List Adapter
        lessonsAdapter = new OfflineDownloadsAdapter(this, currentCourseLessons, new OfflineDownloadsAdapter.OnItemClickListener() {
            @Override
            public void onPlayClick(DownloadedLesson lesson) {
                // These extra keys must match the ones OfflinePlayerActivity reads; no "course_id"
                // is sent, so the player uses its default of 1.
                Intent playIntent = new Intent(OfflineDownloadsActivity.this, OfflinePlayerActivity.class);
                playIntent.putExtra("title", lesson.getTitle());
                playIntent.putExtra("file_path", lesson.getLocalFilePath());
                playIntent.putExtra("lesson_id", lesson.getLessonId());
                playIntent.putExtra("course_title", lesson.getCourseTitle());
                startActivity(playIntent);
            }

            @Override
            public void onDeleteClick(DownloadedLesson lesson) {
                showDeleteConfirmDialog(lesson);
            }
        });

        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps both levels in step with the database whenever the
        // screen comes back to the foreground.
        refreshData();
    }

    private void refreshData() {
        allCompletedLessons.clear();
        allCompletedLessons.addAll(dbHelper.getAllCompletedDownloads());

        // With nothing downloaded, the level is reset to courses so a later non-empty refresh
        // starts at the top rather than inside a course.
        if (allCompletedLessons.isEmpty()) {
            selectedCourseTitle = null;
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            tvStorageInfo.setText("\u0995\u09cb\u09a8\u09cb \u0995\u09cd\u09b2\u09be\u09b8 \u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09a8\u09c7\u0987\u0964");
            toolbar.setTitle(R.string.offline_downloads);
            return;
        }

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Group lessons by course title
        Map<String, OfflineCoursesAdapter.CourseSummary> courseMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order their first lesson appears in the database
        // result.
        for (DownloadedLesson lesson : allCompletedLessons) {
            // A null or empty course title falls back to a fixed label; openCourseDetails applies
            // the same rule, and the two must stay identical or lessons drop out of the lesson
            // view.
            String courseTitle = (lesson.getCourseTitle() != null && !lesson.getCourseTitle().isEmpty()) 
                    ? lesson.getCourseTitle() : "CyreTo Course";
            if (!courseMap.containsKey(courseTitle)) {
                courseMap.put(courseTitle, new OfflineCoursesAdapter.CourseSummary(courseTitle));
            }
            courseMap.get(courseTitle).addLesson(lesson);
        }

        courseSummaryList.clear();
        courseSummaryList.addAll(courseMap.values());

        // Determine which view to render based on selectedCourseTitle state
        if (selectedCourseTitle != null) {
            // Verify course still exists
            boolean found = false;
            // Matching ignores case, so if the chosen course lost its last lesson to a delete, the
            // screen falls back to the course view instead of an empty lesson list.
            for (OfflineCoursesAdapter.CourseSummary summary : courseSummaryList) {
                if (summary.getCourseTitle().equalsIgnoreCase(selectedCourseTitle)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                openCourseDetails(selectedCourseTitle);
            } else {
                showCoursesView();
            }
        } else {
            showCoursesView();
        }
    }

    private void showCoursesView() {
        selectedCourseTitle = null;
        toolbar.setTitle(R.string.offline_downloads);
        
        // The total comes from the helper's vault byte count rather than from the listed lessons;
        // for example 157286400 bytes / 1048576 gives 150.0 MB.
        double totalVaultMb = dbHelper.getTotalVaultBytes() / (1024.0 * 1024.0);
        // The arguments fill in the course count, the lesson count and the megabytes rounded to
        // one decimal.
        tvStorageInfo.setText(String.format("\u09ae\u09cb\u099f %d\u099f\u09bf \u0995\u09cb\u09b0\u09cd\u09b8 \u2022 %d\u099f\u09bf \u0995\u09cd\u09b2\u09be\u09b8 \u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 (%.1f MB)", 
                courseSummaryList.size(), allCompletedLessons.size(), totalVaultMb));

        coursesAdapter.updateData(courseSummaryList);
        // Re-setting the adapter is what switches the shared RecyclerView between the two levels.
        recyclerView.setAdapter(coursesAdapter);
    }

    private void openCourseDetails(String courseTitle) {
        selectedCourseTitle = courseTitle;
        toolbar.setTitle(courseTitle);

        currentCourseLessons.clear();
        // Only positive sizes are added, so an unknown size does not lower the total; lessons of
        // 10485760 and -1 bytes show 10.0 MB.
        long courseSize = 0;
        for (DownloadedLesson lesson : allCompletedLessons) {
            String cTitle = (lesson.getCourseTitle() != null && !lesson.getCourseTitle().isEmpty()) 
                    ? lesson.getCourseTitle() : "CyreTo Course";
            // Grouping is case-sensitive but this match is not, so groups "Java" and "java" would
            // each list the lessons of both.
            if (cTitle.equalsIgnoreCase(courseTitle)) {
                currentCourseLessons.add(lesson);
                if (lesson.getFileSize() > 0) {
                    courseSize += lesson.getFileSize();
                }
            }
        }

        tvStorageInfo.setText(String.format("%s \u2022 %d\u099f\u09bf \u0995\u09cd\u09b2\u09be\u09b8 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 (%.1f MB)", 
                courseTitle, currentCourseLessons.size(), courseSize / (1024.0 * 1024.0)));

        lessonsAdapter.updateData(currentCourseLessons);
        recyclerView.setAdapter(lessonsAdapter);
    }

    @Override
    public void onBackPressed() {
        // At the lesson level, back returns to the course list and keeps the activity open.
        if (selectedCourseTitle != null) {
            showCoursesView();
        } else {
            super.onBackPressed();
        }
    }

    private void showDeleteConfirmDialog(DownloadedLesson lesson) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_confirm_title)
                .setMessage(lesson.getTitle() + "\n\n" + getString(R.string.delete_confirm_desc))
                .setPositiveButton("\u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09c1\u09a8", (dialog, which) -> {
                    // After deleting, the refresh rebuilds the groups, and if that was the
                    // course's last lesson it falls back to the course view.
                    VideoDownloadManager.getInstance(this).deleteDownload(lesson.getLessonId());
                    Toast.makeText(this, "\u0995\u09cd\u09b2\u09be\u09b8\u099f\u09bf \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964", Toast.LENGTH_SHORT).show();
                    refreshData();
                })
                .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null)
                .show();
    }
}

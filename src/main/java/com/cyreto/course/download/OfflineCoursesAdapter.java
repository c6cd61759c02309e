/*
 * Shows one card per downloaded course, with its title, lesson count and total size. CourseSummary
 * totals are built by calling addLesson once per lesson before the summary is handed over; the
 * adapter copies the summaries into its own list, and updateData swaps that list and redraws every
 * card. A tap on a card passes its summary to the listener.
 */
package com.cyreto.course.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyreto.course.R;

import java.util.ArrayList;
import java.util.List;

public class OfflineCoursesAdapter extends RecyclerView.Adapter<OfflineCoursesAdapter.CourseViewHolder> {

    private final Context context;
    private final List<CourseSummary> courses = new ArrayList<>();
    private final OnCourseClickListener listener;

    public interface OnCourseClickListener {
        void onCourseClick(CourseSummary summary);
    }

    public static class CourseSummary {
        private final String courseTitle;
        private int lessonCount;
        private long totalBytes;

        public CourseSummary(String courseTitle) {
            this.courseTitle = courseTitle;
            this.lessonCount = 0;
            this.totalBytes = 0;
        }

        /**
         * Every call counts one lesson, but only a positive file size adds to the byte total, so a
         * lesson of size 0 raises the count without the size.
         */
        public void addLesson(DownloadedLesson lesson) {
            this.lessonCount++;
            if (lesson.getFileSize() > 0) {
                this.totalBytes += lesson.getFileSize();
            }
        }

        public String getCourseTitle() { return courseTitle; }
        public int getLessonCount() { return lessonCount; }
        public long getTotalBytes() { return totalBytes; }
        /**
         * Returns a dash when no bytes were counted; otherwise divides by 1,048,576 and keeps one
         * decimal, e.g. 15,728,640 bytes gives "15.0 MB". The default locale's decimal separator
         * is used.
         */
        public String getFormattedSize() {
            if (totalBytes <= 0) return "—";
            double sizeInMb = totalBytes / (1024.0 * 1024.0);
            return String.format("%.1f MB", sizeInMb);
        }
    }

    public OfflineCoursesAdapter(Context context, List<CourseSummary> initialData, OnCourseClickListener listener) {
        this.context = context;
        this.listener = listener;
        if (initialData != null) {
            courses.addAll(initialData);
        }
    }

    public void updateData(List<CourseSummary> newData) {
        courses.clear();
        if (newData != null) {
            courses.addAll(newData);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_offline_course_card, parent, false);
        return new CourseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
        CourseSummary summary = courses.get(position);
        
        holder.tvTitle.setText(summary.getCourseTitle());
        // The count is shown directly followed by a fixed suffix, with no space between them.
        holder.tvCount.setText(summary.getLessonCount() + "টি ক্লাস সংরক্ষিত");
        holder.tvSize.setText(summary.getFormattedSize());

        // Set again on each bind, so a recycled card reports the summary it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCourseClick(summary);
            }
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    public static class CourseViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvCount, tvSize;

        public CourseViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvCourseCardTitle);
            tvCount = itemView.findViewById(R.id.tvCourseCardLessonCount);
            tvSize = itemView.findViewById(R.id.tvCourseCardTotalSize);
        }
    }
}

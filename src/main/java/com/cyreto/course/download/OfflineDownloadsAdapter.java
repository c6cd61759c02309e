/*
 * Turns a flat list of downloaded lessons into a sectioned list in which each course-and-chapter
 * group gets one header row followed by its lesson rows. updateData does the grouping and fills
 * displayRows; getItemViewType reads each RowItem's type, onCreateViewHolder uses that type to
 * pick the header or lesson layout, and onBindViewHolder fills the matching holder. Lesson taps
 * and delete taps go to the listener with the lesson shown in that row.
 */
package com.cyreto.course.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyreto.course.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfflineDownloadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_LESSON = 1;

    private final Context context;
    private final List<RowItem> displayRows = new ArrayList<>();
    private final OnItemClickListener listener;

    /**
     * Header rows carry only the course and chapter titles and a null lesson; lesson rows copy
     * both titles from their lesson, so the lesson passed in must not be null.
     */
    public static class RowItem {
        final int type;
        final String courseTitle;
        final String chapterTitle;
        final DownloadedLesson lesson;

        RowItem(String course, String chapter) {
            this.type = VIEW_TYPE_HEADER;
            this.courseTitle = course;
            this.chapterTitle = chapter;
            this.lesson = null;
        }

        RowItem(DownloadedLesson lesson) {
            this.type = VIEW_TYPE_LESSON;
            this.courseTitle = lesson.getCourseTitle();
            this.chapterTitle = lesson.getChapterTitle();
            this.lesson = lesson;
        }
    }

    public interface OnItemClickListener {
        void onPlayClick(DownloadedLesson lesson);
        void onDeleteClick(DownloadedLesson lesson);
    }

    public OfflineDownloadsAdapter(Context context, List<DownloadedLesson> initialData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        updateData(initialData);
    }

    public void updateData(List<DownloadedLesson> newData) {
        displayRows.clear();
        // Null or empty input leaves no rows, and the list is still told to redraw so that old
        // rows disappear.
        if (newData == null || newData.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        // Group by course and then by chapter
        Map<String, List<DownloadedLesson>> groupedData = new LinkedHashMap<>();
        for (DownloadedLesson lesson : newData) {
            // Missing or empty course and chapter titles get fixed default texts, so lessons
            // lacking them fall into one shared group per course.
            String cTitle = (lesson.getCourseTitle() != null && !lesson.getCourseTitle().isEmpty())
                    ? lesson.getCourseTitle() : "CyreTo Course";
            String chapTitle = (lesson.getChapterTitle() != null && !lesson.getChapterTitle().isEmpty())
                    ? lesson.getChapterTitle() : "\u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0985\u09a7\u09cd\u09af\u09be\u09df";
            // The key joins both titles with "|||" so one map keeps each course-and-chapter pair
            // apart, and LinkedHashMap keeps groups in first-seen order. Example: lessons A (C1,
            // ch1), B (C2, ch1), C (C1, ch1) give header C1/ch1, A, C, then header C2/ch1, B.
            String groupKey = cTitle + "|||" + chapTitle;
            
            if (!groupedData.containsKey(groupKey)) {
                groupedData.put(groupKey, new ArrayList<>());
            }
            groupedData.get(groupKey).add(lesson);
        }

        for (Map.Entry<String, List<DownloadedLesson>> entry : groupedData.entrySet()) {
            // Splitting the key recovers the two titles for the header; the fallback keeps the
            // default chapter text if no second part is found.
            String[] parts = entry.getKey().split("\\|\\|\\|");
            String cTitle = parts[0];
            String chapTitle = parts.length > 1 ? parts[1] : "\u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0985\u09a7\u09cd\u09af\u09be\u09df";
            
            // Add Header Row
            displayRows.add(new RowItem(cTitle, chapTitle));
            
            // Add Lesson Rows
            for (DownloadedLesson lesson : entry.getValue()) {
                displayRows.add(new RowItem(lesson));
            }
        }
        
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored when the rows were built decides the layout, so header and lesson rows
        // never share a holder.
        return displayRows.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_download_section_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_offline_download, parent, false);
            return new LessonViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RowItem row = displayRows.get(position);

        // Picks the branch by holder class, which matches the row type because onCreateViewHolder
        // built the holder from that same type.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvCourse.setText(row.courseTitle);
            headerHolder.tvChapter.setText("📑 " + row.chapterTitle);
        } else if (holder instanceof LessonViewHolder) {
            LessonViewHolder lessonHolder = (LessonViewHolder) holder;
            DownloadedLesson item = row.lesson;
            // A row without a lesson has nothing to bind here, so it is left as is.
            if (item == null) return;

            // Bind title
            lessonHolder.tvTitle.setText(item.getTitle());

            // Bind course and chapter text
            String cTitle = (item.getCourseTitle() != null) ? item.getCourseTitle() : "CyreTo Course";
            String chapTitle = (item.getChapterTitle() != null && !item.getChapterTitle().isEmpty()) ? item.getChapterTitle() : "";
            // Unlike the header, only a null course title gets the default here, and an empty
            // chapter drops the separator: "Math" with "Algebra" shows "Math • Algebra", and with
            // no chapter just "Math".
            String displayCourse = chapTitle.isEmpty() ? cTitle : cTitle + " • " + chapTitle;
            lessonHolder.tvCourse.setText(displayCourse);

            // Bind size
            lessonHolder.tvSize.setText("🔒 সংরক্ষিত • " + item.getFormattedSize());

            // Bind thumbnail using Glide
            if (item.getThumbnailPath() != null && !item.getThumbnailPath().isEmpty()) {
                // Glide shows the placeholder while loading. The else branch cancels any load still
                // running for the row and sets it directly, so a recycled row never keeps or later
                // gets the previous lesson's thumbnail.
                Glide.with(context)
                        .load(item.getThumbnailPath())
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .into(lessonHolder.ivThumb);
            } else {
                Glide.with(context).clear(lessonHolder.ivThumb);
                lessonHolder.ivThumb.setImageResource(android.R.drawable.ic_menu_gallery);
            }

            // Handle downloading progress bar state
            if (item.getStatus() == 0) {
                // Status 0 shows the bar with the lesson's progress; any other status hides it,
                // which also hides a bar left visible by a recycled row.
                lessonHolder.progressBar.setVisibility(View.VISIBLE);
                lessonHolder.progressBar.setProgress(item.getProgress());
            } else {
                lessonHolder.progressBar.setVisibility(View.GONE);
            }

            // Play on item click
            lessonHolder.itemView.setOnClickListener(v -> {
                // The lambda captures this bind's lesson and is replaced on every bind, so a
                // recycled row calls back with the lesson it now shows.
                if (listener != null) {
                    listener.onPlayClick(item);
                }
            });

            // Delete button listener
            lessonHolder.btnDelete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDeleteClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return displayRows.size();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvCourse, tvChapter;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCourse = itemView.findViewById(R.id.tvHeaderCourse);
            tvChapter = itemView.findViewById(R.id.tvHeaderChapter);
        }
    }

    public static class LessonViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvTitle, tvCourse, tvSize;
        ImageButton btnDelete;
        ProgressBar progressBar;

        public LessonViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivItemThumb);
            tvTitle = itemView.findViewById(R.id.tvItemTitle);
            tvCourse = itemView.findViewById(R.id.tvItemCourse);
            tvSize = itemView.findViewById(R.id.tvItemSize);
            btnDelete = itemView.findViewById(R.id.btnItemDelete);
            progressBar = itemView.findViewById(R.id.pbItemDownloading);
        }
    }
}

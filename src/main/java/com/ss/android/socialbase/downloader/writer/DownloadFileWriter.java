/*
 * Writes one download segment's bytes into the task's temp file. The constructor opens the file,
 * seeks to the segment's current offset, then wraps this object in a buffered writer that callers
 * get through getWriter. Each chunk reaching write lands at the file position and advances the
 * segment offset by its size, while flush, sync and closeFile pass through to the temp file.
 */
package com.ss.android.socialbase.downloader.writer;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.TempFileWriter;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.SyncFailedException;

/**
 * 下载文件写入类
 */
class DownloadFileWriter implements SegmentWriter {
    private final Segment segment;
    private final TempFileWriter tempFile;

    private final SegmentWriter writer;

    public DownloadFileWriter(DownloadInfo downloadInfo, DownloadTaskContext context, Segment segment) throws BaseException {
        this.segment = segment;
        tempFile = openTempFile(downloadInfo, segment);
        // Passing this means buffered chunks come back through write below.
        writer = new BufferedSegmentWriter(context, this);
    }

    public void closeFile() {
        DownloadUtils.safeClose(new Closeable[]{tempFile});
    }

    public Segment getSegment() {
        return segment;
    }

    public SegmentWriter getWriter() {
        return writer;
    }

    @Override
    public void write(@NonNull WriteChunk chunk) throws IOException {
        tempFile.write(chunk.buffer, 0, chunk.size);
        // The offset advances only after the write returns, so a failed write leaves it unchanged.
        segment.increaseCurrentOffset(chunk.size);
    }

    public void sync() throws SyncFailedException {
        tempFile.sync();
    }

    private TempFileWriter openTempFile(DownloadInfo downloadInfo, Segment segment) throws BaseException {
        // The setting defaults to -1 when the task has no flush_buffer_size_byte entry.
        TempFileWriter tempFile = DownloadUtils.createTempFileWriter(downloadInfo, downloadInfo.getTempPath(),
                downloadInfo.getTempName(),
                DownloadSetting.obtain(downloadInfo.getId()).optInt("flush_buffer_size_byte", -1));
        try {
            // move the write position to the segment's current offset
            tempFile.seek(segment.getCurrentOffset());
        } catch (IOException e) {
            // Closing before rethrowing keeps a failed seek from leaking the open file.
            DownloadUtils.safeClose(new Closeable[]{tempFile});
            throw new BaseException(1054, e);
        }
        return tempFile;
    }

    public void flush() throws IOException {
        tempFile.flush();
    }
}

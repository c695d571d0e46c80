/*
 * Declares the ProviGen contract for a tasks table, with one TEXT column named label and the
 * content URI under the tasks path.
 */
package biz.drameza.bluehome.db;

import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

public interface TaskContract extends ProviGenBaseContract {
    @Column("TEXT")
    public static final String LABEL = "label";

    @ContentUri
    public static final Uri CONTENT_URI = Uri.parse("content://biz.drameza.bluehome/tasks");
}

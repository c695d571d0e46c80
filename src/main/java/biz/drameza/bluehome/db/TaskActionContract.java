/*
 * Declares the columns of the ProviGen-managed task-action table. Each @Column gives the SQLite
 * type that TableBuilder uses when creating the table and TableUpdater uses when adding columns.
 */
package biz.drameza.bluehome.db;

import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

/**
 * A simple contract for an entity.
 */
public interface TaskActionContract extends ProviGenBaseContract {

    @Column("TEXT")
    public static final String LABEL = "label";

    @Column("TEXT")
    public static final String CONTROLUID = "controlUID";

    @Column("INTEGER")
    public static final String ACTION = "action";

    @Column("TEXT")
    public static final String DESCRIPTION = "description";

    @Column("TEXT")
    public static final String PARAM = "param";

    @Column("INTEGER")
    public static final String TASK = "task";


    @Column("INTEGER")
    public static final String NEEDSUPDATE = "needsupdate";


    /**
     * The authority here, "biz.drameza.bluehome", differs from DatabaseContentProvider's
     * "biz.drameza.bluehome.provider", so these rows are reached through a different provider.
     */
    @ContentUri
    public static final Uri CONTENT_URI = Uri.parse("content://biz.drameza.bluehome/actions");
}

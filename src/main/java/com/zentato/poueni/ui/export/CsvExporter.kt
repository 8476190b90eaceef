/*
 * Exports every queued local contribution to a user-chosen document as UTF-8 CSV. export loads all
 * rows through the database DAO, opens the URI, and writes the header followed by one line per row
 * from writeRow. Only scanJson is quoted, because it is the only free-text column.
 */
package com.zentato.poueni.ui.export

import android.content.Context
import android.net.Uri
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.local.db.PoueniDatabase
import java.io.IOException
import java.io.OutputStreamWriter

object CsvExporter {

    private const val HEADER = "id,ts,gps_lat,gps_lng,gps_accuracy_m,uploaded,created_at,scan_json"

    /**
     * Write every local contribution to [uri] as CSV and return the
     * number of rows read from the local queue.
     */
    @Throws(IOException::class)
    suspend fun export(context: Context, uri: Uri): Int {
        val rows = PoueniDatabase.get(context).localContributionDao().all()
        // Mode "wt" truncates any existing content. If no stream can be opened, nothing is written
        // but the row count is still returned.
        context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
            OutputStreamWriter(out, Charsets.UTF_8).use { w ->
                w.write(HEADER); w.write("\n")
                for (r in rows) writeRow(w, r)
            }
        }
        return rows.size
    }

    private fun writeRow(w: OutputStreamWriter, r: LocalContribution) {
        w.write(r.id.toString()); w.write(",")
        w.write(r.ts.toString()); w.write(",")
        w.write(r.gpsLat.toString()); w.write(",")
        w.write(r.gpsLng.toString()); w.write(",")
        w.write(r.gpsAccuracyM.toString()); w.write(",")
        w.write(if (r.uploaded) "1" else "0"); w.write(",")
        w.write(r.createdAt.toString()); w.write(",")
        w.write(quote(r.scanJson))
        w.write("\n")
    }

    /**
     * Wraps the value in quotes and doubles any inner quote, so commas inside the JSON stay in one
     * field; for example {"a":1} becomes "{""a"":1}".
     */
    private fun quote(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""
}

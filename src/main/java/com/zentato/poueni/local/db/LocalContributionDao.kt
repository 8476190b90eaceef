/*
 * Room queries that treat local_contributions as an upload queue. Rows go in through insert,
 * pendingBatch reads the oldest rows not yet uploaded, and markUploaded flags them. deleteUploaded
 * or dropOldest then trims the table. The observe methods return Flows that emit again whenever
 * the table changes.
 */
package com.zentato.poueni.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalContributionDao {
    /**
     * With REPLACE, a row whose id is 0 gets a newly generated id, and a row that reuses an
     * existing id overwrites it. Returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: LocalContribution): Long

    @Query("SELECT COUNT(*) FROM local_contributions")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM local_contributions WHERE uploaded = 0")
    fun observePending(): Flow<Int>

    @Query("SELECT COUNT(*) FROM local_contributions WHERE uploaded = 1")
    fun observeUploaded(): Flow<Int>

    @Query("SELECT * FROM local_contributions ORDER BY createdAt DESC LIMIT :n")
    fun observeRecent(n: Int): Flow<List<LocalContribution>>

    /**
     * Rows come oldest first, so calling this and then markUploaded on the returned ids works
     * through the queue in creation order.
     */
    @Query("SELECT * FROM local_contributions WHERE uploaded = 0 ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pendingBatch(limit: Int): List<LocalContribution>

    @Query("SELECT * FROM local_contributions ORDER BY createdAt ASC")
    suspend fun all(): List<LocalContribution>

    @Query("UPDATE local_contributions SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun markUploaded(ids: List<Long>)

    @Query("DELETE FROM local_contributions WHERE uploaded = 1")
    suspend fun deleteUploaded()

    /**
     * Deletes the [n] oldest rows in ascending creation order, regardless of uploaded
     * status.
     */
    @Query("DELETE FROM local_contributions WHERE id IN (SELECT id FROM local_contributions ORDER BY createdAt ASC LIMIT :n)")
    suspend fun dropOldest(n: Int)
}

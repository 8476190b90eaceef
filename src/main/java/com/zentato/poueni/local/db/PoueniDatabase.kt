/*
 * Process-wide Room database that holds only the local_contributions table and is built lazily by
 * get.
 */
package com.zentato.poueni.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LocalContribution::class], version = 1, exportSchema = false)
abstract class PoueniDatabase : RoomDatabase() {
    abstract fun localContributionDao(): LocalContributionDao

    companion object {
        private const val DB_NAME = "poueni.db"

        @Volatile private var instance: PoueniDatabase? = null

        /**
         * The volatile read skips the lock once the database exists. The second null check inside
         * synchronized stops two racing threads from each building an instance. Using
         * applicationContext keeps the instance from holding an Activity.
         */
        fun get(context: Context): PoueniDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                PoueniDatabase::class.java,
                DB_NAME,
            )
                // No migrations defined, so any version mismatch wipes the old file.
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}

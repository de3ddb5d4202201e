package com.fensalor.transaction.ots;

/**
 * The cover file of the log. Log keeps its state in LogCoverDescriptor and writes it through
 * FileLogIO, so this type carries nothing of its own.
 */
class LogCover {
}

/*
 * The two outcomes a unit of work can report.
 */
package worker

enum class WorkResult { SUCCESS, FAILURE }

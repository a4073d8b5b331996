/*
 * A FutureTask that runs the given Runnable and yields Unit when it succeeds.
 */
package futures

import java.util.concurrent.FutureTask

class CancellableFuture(work: Runnable) : FutureTask<Unit>(work, Unit)

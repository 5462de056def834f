/*
 * Mimics AsyncTask with coroutines: execute runs onPreExecute on the main thread, doInBackground
 * on the IO dispatcher, then onPostExecute back on main with its result. Each call makes a new
 * scope that nothing here cancels, so the work outlives its caller.
 */
package switchphone.melsaren.datatransfer.clonephoneapp.utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Params?): Result?

    open fun onPostExecute(result: Result?) {}

    fun execute(vararg params: Params?) {
        CoroutineScope(Dispatchers.Main).launch {
            onPreExecute()
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            onPostExecute(result)
        }
    }
}

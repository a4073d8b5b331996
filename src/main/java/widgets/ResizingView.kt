/*
 * A plain View built from a Context, with no extra behaviour.
 */
package widgets

import android.content.Context
import android.view.View

class ResizingView(context: Context) : View(context)

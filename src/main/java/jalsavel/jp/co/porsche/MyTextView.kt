/*
 * TextView subclass with no added behavior; the three constructors forward to TextView so it can
 * be built in code or inflated from layout XML.
 */
package jalsavel.jp.co.porsche

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class MyTextView : TextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

}

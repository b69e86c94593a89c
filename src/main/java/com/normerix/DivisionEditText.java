/*
 * Regroups the text of an input field as it changes, putting a separator character after every
 * fixed-size group of characters. Each constructor registers a text watcher. On every change the
 * watcher checks the separator positions, and when one is wrong it strips all separators and
 * rebuilds the whole text.
 */
package com.normerix;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class DivisionEditText extends EditText {
	private char separate = ' ';// default blank space, it can be '-' ',' etc.
	private int groupLength = 4;// default 4 number used as a set, separated by
								// a special char.

	public DivisionEditText(Context context) {
		super(context);
		setup();
	}

	public DivisionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public DivisionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				System.out.println(s);
				Editable e = getEditableText();
				int oldLength = e.toString().length();
				// Separator slots sit at (groupLength + 1) * i - 1, that is 4, 9, 14 for groups of
				// four. A slot at or past the end is not checked, so "1234" gets no separator
				// until a fifth character arrives.
				int oldsection = oldLength / groupLength;
				boolean isNeedContinue = false;
				for (int i = 1; i <= oldsection; i++) {
					if ((groupLength + 1) * i - 1 < oldLength
							&& e.charAt((groupLength + 1) * i - 1) != separate) {//根据分隔符长度乘以次数循环比较分隔位处的字符是否为分隔符号
						isNeedContinue = true;
						break;
					}
				}
				if (isNeedContinue) {
					StringBuilder sb = new StringBuilder(e.toString().replaceAll(
							String.valueOf(separate), ""));//获取字符串，把其中的分隔符全都取出来，生成一个不包含分隔符的字符串操作
					int newLength = sb.length();
					int section = newLength / groupLength;
					System.out.println("" + section + "   " + sb.toString());
					// Indexes already count the separators inserted earlier in this loop. For
					// example, "12345678" becomes "1234 5678", and the second slot, 9, equals the
					// new length, so no trailing separator is added.
					for (int i = 1; i <= section; i++) {
						if ((groupLength + 1) * i - 1 < sb.length()) {
							sb.insert((groupLength + 1) * i - 1, separate);
						}
					}
					System.out.println("sb - " + sb.toString());
					// Replacing the text fires this watcher again. The rebuilt text has the
					// separator in every checked slot, so the second pass changes nothing and the
					// recursion stops.
					e.replace(0, e.toString().length(), sb);//重新设置组合后的字符串
					System.out.println(e.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}

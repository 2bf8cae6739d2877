/*
 * Lets the user pick a minimum age, maximum age, country and sex from four spinners, then hands
 * the choices to MainActivity by writing its FILTER, MIN_AGE, MAX_AGE, COUNTRY and SEX fields
 * rather than intent extras. Apply turns FILTER on, maps "Any" choices to defaults and starts
 * MainActivity. Cancel turns an active filter off and restarts MainActivity, or otherwise just
 * closes this screen.
 */
package com.melnelix.asianlovebirds

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner

class SetFilters : AppCompatActivity() {
    /**
     * These four hold the raw spinner text and are only filled when Apply is clicked.
     */
    var mMinAge: String = ""
    var mMaxAge: String = ""
    var mCountry: String = ""
    var mSex: String = ""

    /**
     * Inside the anonymous listeners `this` is the listener, so this reference supplies the
     * activity to the Intent constructor.
     */
    val mContext: SetFilters = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_filters)
        supportActionBar?.title = "Select Filters for Data"

        val minAge = findViewById<Spinner>(R.id.spinner_min_age)
        // Each age spinner's listener runs the same check, so a change to either one pushes the
        // max spinner past the min, or onto the last age, when max falls below it.
        minAge.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                val maxSpinner = findViewById<Spinner>(R.id.spinner_max_age)
                // The check compares item ids, so it relies on the ids rising with the order of
                // ages in the list.
                val maxAge = maxSpinner.selectedItemId

                val minSpinner = findViewById<Spinner>(R.id.spinner_min_age)
                val minAge = minSpinner.selectedItemId
                // Equal ids are allowed, so min and max may name the same age.
                if (maxAge < minAge) {
                    // Example: min at id 5 and max at id 3 moves max to position 6; with 10
                    // entries and min at 9, 10 is capped to 9.
                    maxSpinner.setSelection((minAge + 1).toInt().coerceAtMost(maxSpinner.count - 1))
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("not implemented")
            }
        }

        val maxAge = findViewById<Spinner>(R.id.spinner_max_age)
        maxAge.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Picking a max below the current min snaps it straight back above min.
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                val maxSpinner = findViewById<Spinner>(R.id.spinner_max_age)
                val maxAge = maxSpinner.selectedItemId

                val minSpinner = findViewById<Spinner>(R.id.spinner_min_age)
                val minAge = minSpinner.selectedItemId
                if (maxAge < minAge) {
                    maxSpinner.setSelection((minAge + 1).toInt().coerceAtMost(maxSpinner.count - 1))
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("not implemented")
            }
        }

        val applyFilters = findViewById<Button>(R.id.apply_filters_btn)
        applyFilters.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                Log.d("JDA", "Button Clicked")

                // FILTER is raised before the values are written, and MainActivity reads them when
                // it starts.
                MainActivity.FILTER = true

                mMinAge = findViewById<Spinner>(R.id.spinner_min_age).selectedItem.toString()
                mMaxAge = findViewById<Spinner>(R.id.spinner_max_age).selectedItem.toString()
                mCountry = findViewById<Spinner>(R.id.spinner_country).selectedItem.toString()
                mSex = findViewById<Spinner>(R.id.spinner_sex).selectedItem.toString()

                // Any entry containing "Any" means no limit, so the age bounds widen to 18 and 99.
                if (mMinAge.contains("Any")) {
                    MainActivity.MIN_AGE = "18"
                } else { MainActivity.MIN_AGE = mMinAge }

                if (mMaxAge.contains("Any")) {
                    MainActivity.MAX_AGE = "99"
                } else { MainActivity.MAX_AGE = mMaxAge }

                // Country and sex pass "Any" on unchanged for MainActivity to treat as no filter.
                if (mCountry.contains("Any")) {
                    MainActivity.COUNTRY = "Any"
                } else { MainActivity.COUNTRY = mCountry }

                if (mSex.contains("Any")) {
                    MainActivity.SEX = "Any"
                } else { MainActivity.SEX = mSex }

                Log.d("JDA", "the filters are " + MainActivity.SEX)

                val message = "\n\n\n\n\n message"
                Log.d("JDA", message)

                // This replaces the activity's own intent property, and this screen is not
                // finished, so it stays on the back stack.
                intent = Intent(mContext, MainActivity::class.java)
                startActivity(intent)
            }
        })

        val cancelBtn = findViewById<Button>(R.id.cancel_btn)
        cancelBtn.setOnClickListener(object :View.OnClickListener {
            override fun onClick(p0: View?) {
                // With a filter active, clearing it and reopening MainActivity makes it start with
                // no filter.
                if (MainActivity.FILTER) {
                    MainActivity.FILTER = false
                    intent = Intent(mContext, MainActivity::class.java)
                    startActivity(intent)
                } else {
                    finish()
                }
            }
        })


    }
}

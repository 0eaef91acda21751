// Stand-in for the outside services' initializer: there is nothing to set up.
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;

public class Initializer {
    static void initialize(Context context) {
    }
}

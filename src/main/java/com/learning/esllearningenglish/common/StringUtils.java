/*
 * Maps an episode category key to a localized display title read through AppController's
 * resources. Levels share titles in pairs: Level1 and Level2 give the beginner title, Level3 and
 * Level4 beginner plus, and Level5 and Level6 intermediate. Any other key returns an empty string,
 * and a null key throws NullPointerException because equals is called on it.
 */
package com.learning.esllearningenglish.common;

import com.learning.esllearningenglish.R;

public class StringUtils {
    public static String getCategoryName(String category){
        if(category.equals("Level1"))
            return AppController.getResourses().getString(R.string.title_beginner);
        else if(category.equals("Level2"))
            return AppController.getResourses().getString(R.string.title_beginner);
        else if(category.equals("Level3"))
            return AppController.getResourses().getString(R.string.title_beginner_plus);
        else if(category.equals("Level4"))
            return AppController.getResourses().getString(R.string.title_beginner_plus);
        else if(category.equals("Level5"))
            return AppController.getResourses().getString(R.string.title_intermediate);
        else if(category.equals("Level6"))
            return AppController.getResourses().getString(R.string.title_intermediate);
        else if(category.equals("LOCAL"))
            return AppController.getResourses().getString(R.string.title_downloaded);
        else if(category.equals("FAVOURITE"))
            return AppController.getResourses().getString(R.string.title_favourite);

        else return "";
    }
}

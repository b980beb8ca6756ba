/*
 * Orders episodes ascending by their order number, so an episode with order 2 sorts before one
 * with order 5.
 */
package com.learning.esllearningenglish.baseclass;

import com.learning.esllearningenglish.model.Episode;

import java.util.Comparator;

public class CustomEpisodeComparator implements Comparator<Episode>{
        @Override
        public int compare(Episode o1, Episode o2) {
            return o1.getOrder() - o2.getOrder();
        }

}

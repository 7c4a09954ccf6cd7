/*
 * Builds a question entity holding two image URLs, passes it to the image viewer as a serializable
 * extra, taps delete and then back, and reads the result Robolectric recorded. It expects
 * RESULT_OK and an entity whose list holds only the second URL.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.content.Intent;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.QuestionEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16: the pictures of an open answer, where one can be deleted before going back to the answer. */
public class MPSImagesShowPagerTest extends AppTest {

    @Test
    public void deletingAPictureGivesTheShorterListBack() {
        QuestionEntity entity = new QuestionEntity();
        ArrayList<QuestionEntity.imageUrl> images = new ArrayList<QuestionEntity.imageUrl>();
        // imageUrl is an inner class, so each instance is created through the entity.
        images.add(entity.new imageUrl("http://media.learning.example/a.jpg"));
        images.add(entity.new imageUrl("http://media.learning.example/b.jpg"));
        entity.setImageUrls(images);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSImagesShowPager.class)
                .putExtra("question_entity", entity);
        MPSImagesShowPager pager = Robolectric.buildActivity(MPSImagesShowPager.class, intent).setup().get();
        // Delete acts on the image shown at start, the first one in the list.
        pager.findViewById(R.id.images_delete_btn).performClick();
        pager.findViewById(R.id.images_back_btn).performClick();

        // shadowOf reads the result code and intent that the activity set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        QuestionEntity back = (QuestionEntity) shadowOf(pager).getResultIntent().getSerializableExtra("image_refresh_data");
        assertEquals(1, back.getImageUrls().size());
        // Only b.jpg is left, which shows that position 0 was the image removed.
        assertEquals("http://media.learning.example/b.jpg", back.getImageUrls().get(0).getImageUrl());
    }
}

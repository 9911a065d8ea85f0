// Stand-in for the host platform's image metadata: a picture shown in a dynamic panel.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<ImageAp> {
    public void setImageKey(String imageKey) {
        props.put("imagekey", imageKey);
    }
}

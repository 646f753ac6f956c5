package com.talroro.raysdk.entity.bean;

/**
 * Reply of the upload check; with ret "2" data.offset tells where the upload resumes.
 */
public class CheckFileBean extends BaseCloudBean {

    private CheckFileData data;

    public CheckFileData getData() {
        return data;
    }

    public static class CheckFileData {

        /**
         * Text, not a number, so callers must parse it before seeking.
         */
        private String offset;

        public String getOffset() {
            return offset;
        }
    }
}

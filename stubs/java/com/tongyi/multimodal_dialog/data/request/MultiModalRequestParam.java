// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.data.request.MultiModalRequestParam: builders that store values.
package com.tongyi.multimodal_dialog.data.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters fixed at build time through nested builders; toJson turns them into the
 * parameters object of the Start directive.
 */
public class MultiModalRequestParam {
    private final UpStream upStream;
    private final DownStream downStream;
    private final ClientInfo clientInfo;

    private MultiModalRequestParam(Builder builder) {
        this.upStream = builder.upStream;
        this.downStream = builder.downStream;
        this.clientInfo = builder.clientInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The parameters as the Start directive carries them to the dialog service. */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // A section is written only when its builder was given one, so an unset upstream,
            // downstream or client info leaves no key at all.
            if (upStream != null) {
                json.put("upstream", new JSONObject()
                        .put("type", upStream.type)
                        .put("mode", upStream.mode)
                        .put("audio_format", upStream.audioFormat));
            }
            // Unset strings are null and org.json drops a key put with null, but sampleRate is an
            // int that stays 0, so a downstream with only voice set yields voice and sample_rate
            // 0.
            if (downStream != null) {
                json.put("downstream", new JSONObject()
                        .put("voice", downStream.voice)
                        .put("sample_rate", downStream.sampleRate)
                        .put("type", downStream.type)
                        .put("audio_format", downStream.audioFormat)
                        .put("intermediate_text", downStream.intermediateText));
            }
            // A client info without a device still writes an empty device object, since a null
            // uuid puts no key.
            if (clientInfo != null) {
                json.put("client_info", new JSONObject()
                        .put("user_id", clientInfo.userId)
                        .put("device", new JSONObject()
                                .put("uuid", clientInfo.device == null ? null : clientInfo.device.uuid)));
            }
            return json;
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of toJson need no
            // handler for it.
            throw new IllegalArgumentException(e);
        }
    }

    public static class Builder {
        private UpStream upStream;
        private DownStream downStream;
        private ClientInfo clientInfo;

        public Builder upStream(UpStream upStream) {
            this.upStream = upStream;
            return this;
        }

        public Builder downStream(DownStream downStream) {
            this.downStream = downStream;
            return this;
        }

        public Builder clientInfo(ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        public MultiModalRequestParam build() {
            return new MultiModalRequestParam(this);
        }
    }

    public static class UpStream {
        private final String type;
        private final String mode;
        private final String audioFormat;

        private UpStream(Builder builder) {
            this.type = builder.type;
            this.mode = builder.mode;
            this.audioFormat = builder.audioFormat;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String type;
            private String mode;
            private String audioFormat;

            public Builder type(String type) {
                this.type = type;
                return this;
            }

            public Builder mode(String mode) {
                this.mode = mode;
                return this;
            }

            public Builder audioFormat(String audioFormat) {
                this.audioFormat = audioFormat;
                return this;
            }

            public UpStream build() {
                return new UpStream(this);
            }
        }
    }

    public static class DownStream {
        private final String voice;
        private final int sampleRate;
        private final String type;
        private final String audioFormat;
        private final String intermediateText;

        private DownStream(Builder builder) {
            this.voice = builder.voice;
            this.sampleRate = builder.sampleRate;
            this.type = builder.type;
            this.audioFormat = builder.audioFormat;
            this.intermediateText = builder.intermediateText;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String voice;
            private int sampleRate;
            private String type;
            private String audioFormat;
            private String intermediateText;

            public Builder voice(String voice) {
                this.voice = voice;
                return this;
            }

            public Builder sampleRate(int sampleRate) {
                this.sampleRate = sampleRate;
                return this;
            }

            public Builder type(String type) {
                this.type = type;
                return this;
            }

            public Builder audioFormat(String audioFormat) {
                this.audioFormat = audioFormat;
                return this;
            }

            public Builder intermediateText(String intermediateText) {
                this.intermediateText = intermediateText;
                return this;
            }

            public DownStream build() {
                return new DownStream(this);
            }
        }
    }

    public static class ClientInfo {
        private final String userId;
        private final Device device;

        private ClientInfo(Builder builder) {
            this.userId = builder.userId;
            this.device = builder.device;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String userId;
            private Device device;

            public Builder userId(String userId) {
                this.userId = userId;
                return this;
            }

            public Builder device(Device device) {
                this.device = device;
                return this;
            }

            public ClientInfo build() {
                return new ClientInfo(this);
            }
        }

        public static class Device {
            private final String uuid;

            private Device(Builder builder) {
                this.uuid = builder.uuid;
            }

            public static Builder builder() {
                return new Builder();
            }

            public static class Builder {
                private String uuid;

                public Builder uuid(String uuid) {
                    this.uuid = uuid;
                    return this;
                }

                public Device build() {
                    return new Device(this);
                }
            }
        }
    }
}

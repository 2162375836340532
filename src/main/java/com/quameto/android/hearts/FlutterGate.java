/*
 * Defines the Java end of three message channels between the host app and a Flutter module, plus a
 * codec for the one structured type they carry. ProductInfoApi and ChooseIconDelegate install
 * handlers that Dart calls. Each handler replies with a one-element list on success, or with the
 * three-element list from wrapError when it throws. NavigationRouteApi works the other way: it
 * sends calls to Dart and decodes the reply list. ProductInfo travels as a four-element list, and
 * toList and fromList must use the same slot order.
 */
package com.quameto.android.hearts;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Generated class from Pigeon. */
public abstract class FlutterGate {
  /**
   * Callback for an outgoing call to Dart; each reply handler in NavigationRouteApi invokes
   * exactly one of these two methods per reply.
   */
  public interface Result<T> {
    void success(T result);

    void error(Throwable error);
  }

  /** Error carrying a code and details to be passed back to Flutter. */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    /**
     * The message goes to RuntimeException, so getMessage returns it; wrapError sends it as the
     * second slot of an error reply.
     */
    public FlutterError(@NonNull String code, @NonNull String message, @NonNull Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  /**
   * Builds the three-slot error reply of code, message and details that Dart expects from a failed
   * handler.
   */
  @SuppressWarnings("unchecked")
  protected static @NonNull ArrayList<Object> wrapError(@NonNull Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<Object>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // For a Throwable that is not a FlutterError, the slots are filled from its toString, its
      // simple class name, and its cause plus stack trace. For example, new
      // IllegalStateException("x") gives "java.lang.IllegalStateException: x", then
      // "IllegalStateException", then "Cause: null, Stacktrace: ...".
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
          "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  /**
   * Used when a reply from Dart is not a List, for example a null reply, so the caller still
   * receives a FlutterError with code "channel-error".
   */
  protected static @NonNull FlutterError createConnectionError(@NonNull String channelName) {
    return new FlutterError(
        "channel-error", "Unable to establish connection on channel: " + channelName + ".", "");
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class ProductInfo {
    private @Nullable String applicationName;

    public void setApplicationName(@Nullable String setterArg) {
      this.applicationName = setterArg;
    }

    private @Nullable String applicationVersion;

    public void setApplicationVersion(@Nullable String setterArg) {
      this.applicationVersion = setterArg;
    }

    private byte[] pngIcon;

    public void setPngIcon(byte[] setterArg) {
      this.pngIcon = setterArg;
    }

    /**
     * Set by ProductInfoProvider to the icon's pixel width divided by the display density.
     */
    private Double pngIconSize;

    public void setPngIconSize(Double setterArg) {
      this.pngIconSize = setterArg;
    }

    ProductInfo() {}

    /**
     * The slot order is pngIcon, pngIconSize, applicationName, applicationVersion, not field
     * declaration order. fromList reads the same indices, so both methods must change together.
     */
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(4);
      toListResult.add(pngIcon);
      toListResult.add(pngIconSize);
      toListResult.add(applicationName);
      toListResult.add(applicationVersion);
      return toListResult;
    }

    /**
     * Needs at least four entries, or get throws IndexOutOfBoundsException. Null entries become
     * null fields, and a value of the wrong type fails its cast with ClassCastException.
     */
    static @NonNull ProductInfo fromList(@NonNull ArrayList<Object> list) {
      ProductInfo pigeonResult = new ProductInfo();
      Object pngIcon = list.get(0);
      pigeonResult.setPngIcon((byte[]) pngIcon);
      Object pngIconSize = list.get(1);
      pigeonResult.setPngIconSize((Double) pngIconSize);
      Object applicationName = list.get(2);
      pigeonResult.setApplicationName((String) applicationName);
      Object applicationVersion = list.get(3);
      pigeonResult.setApplicationVersion((String) applicationVersion);
      return pigeonResult;
    }
  }

  /**
   * Adds type tag 128 for ProductInfo on top of the standard codec. writeValue emits the tag
   * followed by the field list, readValueOfType reverses this, and any other tag or value falls
   * through to the standard handling.
   */
  private static class ProductInfoApiCodec extends StandardMessageCodec {
    public static final ProductInfoApiCodec INSTANCE = new ProductInfoApiCodec();

    private ProductInfoApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          return ProductInfo.fromList((ArrayList<Object>) readValue(buffer));

        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof ProductInfo) {
        stream.write(128);
        // This recursive call encodes the four-slot list with the standard list encoding, so the
        // nested fields use the standard codec.
        writeValue(stream, ((ProductInfo) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface ProductInfoApi {
    @NonNull
    ProductInfo getProductInfo();

    /** The codec used by ProductInfoApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return ProductInfoApiCodec.INSTANCE;
    }

    /** Sets up an instance of `ProductInfoApi` to handle messages through the `binaryMessenger`. */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable ProductInfoApi api) {
      {
        // Dart reaches this handler only if it uses this exact channel name and a compatible
        // codec.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.flutter_module.ProductInfoApi.getProductInfo",
                getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                try {
                  ProductInfo output = api.getProductInfo();
                  // A success reply is a single-element list holding the result; Dart tells
                  // success from error by the length of the list.
                  wrapped.add(0, output);
                } catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          // Passing a null api removes any earlier handler, so Dart calls on this channel no
          // longer reach Java.
          channel.setMessageHandler(null);
        }
      }
    }
  }

  /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
  public static class NavigationRouteApi {
    private final @NonNull BinaryMessenger binaryMessenger;

    public NavigationRouteApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }
    /** The codec used by NavigationRouteApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      // Only a Long argument is sent here, so the plain standard codec is enough and no custom
      // tags are needed.
      return new StandardMessageCodec();
    }

    public void navigateToIconsPage(@NonNull Long arg, @NonNull Result<Void> result) {
      final String channelName =
          "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToIconsPage";
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      // Arguments travel as a list, here with the single index as element 0.
      channel.send(
          new ArrayList<Object>(Collections.singletonList(arg)),
          channelReply -> {
            if (channelReply instanceof List) {
              List<Object> listReply = (List<Object>) channelReply;
              // A reply longer than one element is read as the wrapError layout. For example,
              // ["bad", "msg", "d"] becomes FlutterError("bad", "msg", "d"). A one-element list
              // means success, and its value is dropped because the result type is Void.
              if (listReply.size() > 1) {
                result.error(
                    new FlutterError(
                        (String) listReply.get(0),
                        (String) listReply.get(1),
                        (String) listReply.get(2)));
              } else {
                result.success(null);
              }
            } else {
              result.error(createConnectionError(channelName));
            }
          });
    }

    public void navigateToCreditsPage(@NonNull Result<Void> result) {
      final String channelName =
          "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToCreditsPage";
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      // This call has no arguments, so the message is null instead of an empty list.
      channel.send(
          null,
          channelReply -> {
            if (channelReply instanceof List) {
              List<Object> listReply = (List<Object>) channelReply;
              if (listReply.size() > 1) {
                result.error(
                    new FlutterError(
                        (String) listReply.get(0),
                        (String) listReply.get(1),
                        (String) listReply.get(2)));
              } else {
                result.success(null);
              }
            } else {
              result.error(createConnectionError(channelName));
            }
          });
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface ChooseIconDelegate {
    void chooseIcon(@NonNull Long arg);

    /**
     * Sets up an instance of `ChooseIconDelegate` to handle messages through the `binaryMessenger`.
     */
    static void setUp(
        @NonNull BinaryMessenger binaryMessenger, @Nullable ChooseIconDelegate api) {
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.flutter_module.ChooseIconDelegate.chooseIcon",
                getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<Object>();
                // The message is expected to be a list with the index at position 0.
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Read as Number because the standard codec decodes integers that fit in 32 bits
                // as Integer and larger ones as Long. longValue normalises both, and a null index
                // is passed on as null.
                Number landMarkIndexArg = (Number) args.get(0);
                try {
                  api.chooseIcon(landMarkIndexArg == null ? null : landMarkIndexArg.longValue());
                  wrapped.add(0, null);
                } catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }

    /** The codec used by ChooseIconDelegate. */
    static @NonNull MessageCodec<Object> getCodec() {
      // Only a numeric argument is received here, so the standard codec is enough.
      return new StandardMessageCodec();
    }
  }
}

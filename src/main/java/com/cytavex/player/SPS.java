/*
 * Round-trips an H.264 sequence parameter set. load() saves the NAL header byte, strips emulation
 * prevention bytes, lets isoparser's SeqParameterSet parse the payload, and copies selected fields
 * into public fields. Callers change those fields and call write(), which copies them back onto
 * the same parsed object, serialises it, reinserts emulation prevention bytes and puts the saved
 * header byte in front. write() therefore needs a prior load(). Syntax elements not mirrored here
 * keep their parsed values.
 */
package com.cytavex.player;

import com.googlecode.mp4parser.h264.model.AspectRatio;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An H.264 sequence parameter set that can be read, changed and written back. The NAL unit is
 * given from its header byte on, with emulation prevention bytes; parsing and writing the syntax
 * are isoparser's (SeqParameterSet), this class only adds the NAL framing and exposes the fields
 * HardwareCodec reads or patches.
 */
public class SPS
{
    public int profile_idc;
    public int level_idc;
    public int num_ref_frames;
    public int pic_width_in_mbs_minus1;
    public int pic_height_in_map_units_minus1;
    /** 1 when the stream holds frames only (no fields), else 0. */
    public int frame_mbs_only_flag;
    public boolean frame_cropping_flag;
    public int frame_crop_left_offset;
    public int frame_crop_right_offset;
    public int frame_crop_top_offset;
    public int frame_crop_bottom_offset;
    /** Null when the SPS has no VUI. */
    public VUIParameters vuiParams;

    /**
     * Header byte saved as-is and written back unchanged.
     */
    private int nalHeader;
    /**
     * The parsed object is kept so that elements without a mirror field survive write().
     */
    private SeqParameterSet sps;

    public static class VUIParameters
    {
        public boolean aspect_ratio_info_present_flag;
        public int aspect_ratio;
        public int sar_width;
        public int sar_height;
        public boolean video_signal_type_present_flag;
        public boolean colour_description_present_flag;
        public int colour_primaries;
        public boolean chroma_loc_info_present_flag;
        public boolean timing_info_present_flag;
        public int num_units_in_tick;
        public int time_scale;
        public boolean fixed_frame_rate_flag;
        /** Null when the VUI has no bitstream restriction. */
        public BitstreamRestriction bitstreamRestriction;
    }

    public static class BitstreamRestriction
    {
        public boolean motion_vectors_over_pic_boundaries_flag;
        public int num_reorder_frames;
        public int max_dec_frame_buffering;
    }

    /**
     * Parses the NAL unit at data[offset .. offset+length), header byte first.
     */
    public void load(byte[] data, int offset, int length) throws IOException
    {
        // Fewer than two bytes leaves no payload after the header byte.
        if (length < 2)
        {
            throw new IOException("SPS too short");
        }
        nalHeader = data[offset] & 0xff;
        sps = SeqParameterSet.read(unescape(data, offset + 1, length - 1));

        profile_idc = sps.profile_idc;
        level_idc = sps.level_idc;
        num_ref_frames = sps.num_ref_frames;
        pic_width_in_mbs_minus1 = sps.pic_width_in_mbs_minus1;
        pic_height_in_map_units_minus1 = sps.pic_height_in_map_units_minus1;
        // The parser's boolean is stored as 0 or 1; write() turns any non-zero value back into
        // true.
        frame_mbs_only_flag = sps.frame_mbs_only_flag ? 1 : 0;
        frame_cropping_flag = sps.frame_cropping_flag;
        frame_crop_left_offset = sps.frame_crop_left_offset;
        frame_crop_right_offset = sps.frame_crop_right_offset;
        frame_crop_top_offset = sps.frame_crop_top_offset;
        frame_crop_bottom_offset = sps.frame_crop_bottom_offset;

        // Reset, so that loading an SPS without VUI does not keep the VUI of an earlier load.
        vuiParams = null;
        com.googlecode.mp4parser.h264.model.VUIParameters v = sps.vuiParams;
        if (v != null)
        {
            vuiParams = new VUIParameters();
            vuiParams.aspect_ratio_info_present_flag = v.aspect_ratio_info_present_flag;
            // A missing aspect ratio object is stored as 0.
            vuiParams.aspect_ratio = v.aspect_ratio != null ? v.aspect_ratio.getValue() : 0;
            vuiParams.sar_width = v.sar_width;
            vuiParams.sar_height = v.sar_height;
            vuiParams.video_signal_type_present_flag = v.video_signal_type_present_flag;
            vuiParams.colour_description_present_flag = v.colour_description_present_flag;
            vuiParams.colour_primaries = v.colour_primaries;
            vuiParams.chroma_loc_info_present_flag = v.chroma_loc_info_present_flag;
            vuiParams.timing_info_present_flag = v.timing_info_present_flag;
            vuiParams.num_units_in_tick = v.num_units_in_tick;
            vuiParams.time_scale = v.time_scale;
            vuiParams.fixed_frame_rate_flag = v.fixed_frame_rate_flag;
            if (v.bitstreamRestriction != null)
            {
                vuiParams.bitstreamRestriction = new BitstreamRestriction();
                vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = v.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag;
                vuiParams.bitstreamRestriction.num_reorder_frames = v.bitstreamRestriction.num_reorder_frames;
                vuiParams.bitstreamRestriction.max_dec_frame_buffering = v.bitstreamRestriction.max_dec_frame_buffering;
            }
        }
    }

    /**
     * Writes the SPS with the current field values as a NAL unit: header byte, then the payload
     * with emulation prevention bytes.
     *
     * @throws IllegalStateException when no SPS was loaded
     */
    public byte[] write()
    {
        if (sps == null)
        {
            throw new IllegalStateException("no SPS loaded");
        }
        sps.profile_idc = profile_idc;
        sps.level_idc = level_idc;
        sps.num_ref_frames = num_ref_frames;
        sps.pic_width_in_mbs_minus1 = pic_width_in_mbs_minus1;
        sps.pic_height_in_map_units_minus1 = pic_height_in_map_units_minus1;
        sps.frame_mbs_only_flag = frame_mbs_only_flag != 0;
        sps.frame_cropping_flag = frame_cropping_flag;
        sps.frame_crop_left_offset = frame_crop_left_offset;
        sps.frame_crop_right_offset = frame_crop_right_offset;
        sps.frame_crop_top_offset = frame_crop_top_offset;
        sps.frame_crop_bottom_offset = frame_crop_bottom_offset;

        com.googlecode.mp4parser.h264.model.VUIParameters v = sps.vuiParams;
        // Setting vuiParams to null removes the VUI on write. Edits reach the output only when the
        // loaded SPS had a VUI, since there is no parsed object to copy them into otherwise.
        if (vuiParams == null)
        {
            sps.vuiParams = null;
        }
        else if (v != null)
        {
            v.aspect_ratio_info_present_flag = vuiParams.aspect_ratio_info_present_flag;
            // The aspect ratio is converted only when its flag is set; otherwise the parsed value
            // stays.
            if (vuiParams.aspect_ratio_info_present_flag)
            {
                v.aspect_ratio = AspectRatio.fromValue(vuiParams.aspect_ratio);
            }
            v.sar_width = vuiParams.sar_width;
            v.sar_height = vuiParams.sar_height;
            v.video_signal_type_present_flag = vuiParams.video_signal_type_present_flag;
            v.colour_description_present_flag = vuiParams.colour_description_present_flag;
            v.colour_primaries = vuiParams.colour_primaries;
            v.chroma_loc_info_present_flag = vuiParams.chroma_loc_info_present_flag;
            v.timing_info_present_flag = vuiParams.timing_info_present_flag;
            v.num_units_in_tick = vuiParams.num_units_in_tick;
            v.time_scale = vuiParams.time_scale;
            v.fixed_frame_rate_flag = vuiParams.fixed_frame_rate_flag;
            // Same rule as the VUI: null removes it, and edits apply only when the loaded SPS had
            // one.
            if (vuiParams.bitstreamRestriction == null)
            {
                v.bitstreamRestriction = null;
            }
            else if (v.bitstreamRestriction != null)
            {
                v.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag;
                v.bitstreamRestriction.num_reorder_frames = vuiParams.bitstreamRestriction.num_reorder_frames;
                v.bitstreamRestriction.max_dec_frame_buffering = vuiParams.bitstreamRestriction.max_dec_frame_buffering;
            }
        }

        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        try
        {
            // The parsed object writes the raw payload without emulation prevention.
            sps.write(rbsp);
        }
        catch (IOException e)
        {
            // writing to memory does not fail
            throw new IllegalStateException(e);
        }
        byte[] payload = escape(rbsp.toByteArray());

        byte[] nal = new byte[payload.length + 1];
        // The saved header byte goes first, followed by the escaped payload.
        nal[0] = (byte) nalHeader;
        System.arraycopy(payload, 0, nal, 1, payload.length);
        return nal;
    }

    /**
     * Removes the emulation prevention byte of every 00 00 03 sequence.
     */
    private static byte[] unescape(byte[] data, int offset, int length)
    {
        // zeros counts consecutive 00 bytes. A 03 after two or more zeros is dropped and the count
        // restarts, so 00 00 03 01 becomes 00 00 01.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        int zeros = 0;
        for (int i = offset; i < offset + length; i++)
        {
            int b = data[i] & 0xff;
            if (zeros >= 2 && b == 3)
            {
                zeros = 0;
                continue;
            }
            out.write(b);
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /**
     * Inserts an emulation prevention byte wherever two zero bytes are followed by a byte of 3 or
     * less.
     */
    private static byte[] escape(byte[] rbsp)
    {
        // Capacity is only a starting size; the stream grows as bytes are inserted.
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 8);
        int zeros = 0;
        for (byte value : rbsp)
        {
            int b = value & 0xff;
            // After a 03 is inserted the count restarts, so 00 00 00 00 becomes 00 00 03 00 00,
            // and 00 00 01 becomes 00 00 03 01.
            if (zeros >= 2 && b <= 3)
            {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }
}

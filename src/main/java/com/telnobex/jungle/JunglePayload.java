package com.telnobex.jungle;

public class JunglePayload
{
	public String id;
	public int rtp_payload_type;
	public String name;
	public String bitrate;

	/**
	 * rtp_payload_type stays 0 when the id is not a whole number, including when it is empty. id
	 * keeps the raw text.
	 */
	public JunglePayload(String _pt_id, String _pt_name, String _pt_bitrate)
	{
		id = _pt_id;
		rtp_payload_type = 0;
		try
		{
			rtp_payload_type = Integer.parseInt(_pt_id);
		} catch (Throwable e) { }
		name = _pt_name;
		bitrate = _pt_bitrate;
	}
	
	public void Close()
	{
		
	}
}

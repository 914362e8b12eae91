// Stand-in for the OPPO push SDK's data message, which no registry here serves.
package com.heytap.msp.push.mode;

public class DataMessage
{
    private final String content;

    public DataMessage(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }
}

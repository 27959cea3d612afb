/*
 * Writes and reads a GetSIEResponse's configs as a presence byte followed by the list, so a null
 * list survives a parcel round trip as null. readResponse must consume exactly what writeResponse
 * produced, in the same order.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;

import com.renmelia.entities.SIEConfig;

import java.util.ArrayList;
import java.util.List;

public class GetSIEResponseParcelHelper
{
    public static void writeResponse(GetSIEResponse response, Parcel out, int flags)
    {

        boolean configsNotNull = (response.configs != null);
        out.writeByte((byte) (configsNotNull ? 1 : 0));
        if (configsNotNull)
        {
            out.writeList(response.configs);
        }
    }

    public static void readResponse(GetSIEResponse response, Parcel in)
    {
        boolean configsNotNull = in.readByte() == (byte) 1;
        if (configsNotNull)
        {
            List<SIEConfig> list = new ArrayList<SIEConfig>();
            in.readList(list, SIEConfig.class.getClassLoader());
            response.configs = list;
        } else
        {
            response.configs = null;
        }
    }

}

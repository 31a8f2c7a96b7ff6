/*
 * Checks small data rules without any network: ISO time conversion and formatting under a forced
 * default zone, a collection's cell layout parsed from its attributes, the asset container
 * accessors, and parsing and deep copying of the tenant JSON.
 */
package tv.galderel.vod.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.AssetContainer;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.tenant.TenantJSON;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.SerializationUtils;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void isoDatesConvertWithTheirZoneAndLocalTimeWithout() {
        // The offset form equals the Z form because 20:30 at +02:00 is 18:30 UTC. Fractional
        // seconds are dropped, and a string that cannot be parsed converts to 0.
        assertEquals(1714588200L, DateUtils.toEpochSeconds("2024-05-01T18:30:00Z"));
        assertEquals(1714588200L, DateUtils.toEpochSeconds("2024-05-01T20:30:00+02:00"));
        assertEquals(1714588200L, DateUtils.toEpochSeconds("2024-05-01T18:30:00.999Z"));
        assertEquals(0L, DateUtils.toEpochSeconds("not a date"));
        TimeZone saved = TimeZone.getDefault();
        // Forcing the default zone makes zone-less strings and formatted output depend on GMT+3.
        // The finally block restores the JVM default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // Without a zone the time is taken as local: 18:30 at GMT+3 is 15:30 UTC, 10800
            // seconds earlier than the Z form above.
            assertEquals(1714577400L, DateUtils.toEpochSeconds("2024-05-01T18:30:00"));
            // 22:00 UTC is 01:00 the next day at GMT+3, so the formatted date rolls over; likewise
            // 18:30 UTC formats as 21:30.
            assertEquals("01.05.2024", DateUtils.formatDate("2024-04-30T22:00:00Z"));
            assertEquals("21:30", DateUtils.formatTime("2024-05-01T18:30:00Z"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void cellLayoutComesFromItsAttribute() {
        Collection collection = new Collection();
        assertNull(collection.getCellLayout());
        // A non-matching attribute comes first; the layout is the text after the "cell-layout:"
        // prefix of the matching one.
        collection.attributes = new ArrayList<>(Arrays.asList("genre-filter", "cell-layout:poster-landscape"));
        assertEquals("poster-landscape", collection.getCellLayout());
    }

    @Test
    public void assetContainerViewsAreNullWithoutContainer() {
        Asset asset = new Asset();
        // Every container accessor yields null while the asset has no container.
        assertNull(asset.getContainerType());
        assertNull(asset.getContainerPosition());
        asset.container = new AssetContainer();
        asset.container.type = "playlists";
        asset.container.playlistId = 7;
        asset.container.position = 2;
        assertEquals("playlists", asset.getContainerType());
        assertEquals(Integer.valueOf(7), asset.getContainerPlaylistId());
        assertEquals(Integer.valueOf(2), asset.getContainerPosition());
    }

    @Test
    public void tenantsJsonParsesCountriesWithPartnersAndDeepCopyIsIndependent() {
        TenantJSON tenants = new TenantJSON().fromJson(
                "{\"countries\":[{\"id\":1,\"name\":\"Land\",\"partners\":[{\"id\":3,\"name\":\"P\",\"url\":\"http://localhost/api/\"}]}]}");
        assertEquals("Land", tenants.countries.get(0).name);
        assertEquals("http://localhost/api/", tenants.countries.get(0).partners.get(0).url);

        // Independence of the copy is checked twice: by identity of the nested country and by
        // changing the copy's partner URL, which leaves the original's URL unchanged.
        TenantJSON copy = (TenantJSON) SerializationUtils.deepCopy(tenants);
        assertNotSame(tenants.countries.get(0), copy.countries.get(0));
        copy.countries.get(0).partners.get(0).url = "changed";
        assertEquals("http://localhost/api/", tenants.countries.get(0).partners.get(0).url);
    }
}

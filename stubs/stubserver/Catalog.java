// Stand-in for the app server's service catalogue (businesses per category and their prices, the lawsuit kinds),
// the app's version record with its package download, and the about page.
package stubserver;

import stubserver.StubServer.J;
import stubserver.StubServer.Req;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.refuse;

final class Catalog {

    static final class Price {
        int id;
        String name;
        double price;
        int type;
        int duration;
    }

    static final class Business {
        int id;
        int category;
        int area;
        String name;
        String description;
        String priceDescription;
        boolean canBuyMultiple;
        double hourPrice;
        List<Price> prices = new ArrayList<Price>();
    }

    /** The latest version and the file of its package, relative to the working directory. */
    static final class Version {
        int code;
        String name;
        String packageFile;
    }

    private final StubServer server;

    Catalog(StubServer server) {
        this.server = server;
        server.route("U_GetBussinessList", this::businessList);
        server.route("U_ViewBussinessDetails", this::businessDetail);
        server.route("U_GetLawsuitBussiness", this::lawsuitKinds);
        server.route("CheckVersion", this::checkVersion);
        server.route("about", this::about);
        for (Business business : server.seed.businesses) {
            server.picture(picturePath(business.id));
        }
    }

    static String picturePath(int businessId) {
        return "/upload/business/" + businessId + ".png";
    }

    Business business(int id) {
        for (Business business : server.seed.businesses) {
            if (business.id == id) {
                return business;
            }
        }
        throw refuse("服务不存在");
    }

    Price price(Business business, int id) {
        for (Price price : business.prices) {
            if (price.id == id) {
                return price;
            }
        }
        throw refuse("请先选择要购买的服务");
    }

    private J businessList(Req req) {
        int category = req.integer("categoryId", 0);
        List<J> list = new ArrayList<J>();
        for (Business business : server.seed.businesses) {
            if (business.category == category) {
                List<J> prices = new ArrayList<J>();
                for (Price price : business.prices) {
                    prices.add(new J().with("PriceId", String.valueOf(price.id)).with("PriceName", price.name)
                            .with("Price", price.price));
                }
                list.add(new J().with("BussinessId", business.id).with("BusinessId", business.id)
                        .with("BussinessName", business.name).with("BusinessName", business.name)
                        .with("PriceDescription", business.priceDescription).with("ListPrice", prices));
            }
        }
        if (list.isEmpty()) {
            throw refuse("暂无该类服务");
        }
        return ok("").with("BussinessList", list);
    }

    private J businessDetail(Req req) {
        Business business = business(req.integer("BussinessId", 0));
        List<J> prices = new ArrayList<J>();
        for (Price price : business.prices) {
            prices.add(new J().with("PriceId", price.id).with("PriceName", price.name).with("Price", price.price)
                    .with("Type", price.type).with("Duration", price.duration));
        }
        String picture = picturePath(business.id);
        return ok("").with("BussinessName", business.name).with("BussinessBigPicture", picture)
                .with("BussinessSmallPicture", server.picture(picture))
                .with("BussinessDescription", business.description).with("BuyerCount", server.orders.buyers(business.id))
                .with("CanBuyMultiple", business.canBuyMultiple).with("PriceList", prices);
    }

    private J lawsuitKinds(Req req) {
        List<J> list = new ArrayList<J>();
        for (Business business : server.seed.businesses) {
            if (business.category == Orders.LAWSUIT) {
                list.add(new J().with("BussinessId", String.valueOf(business.id)).with("BussinessName", business.name));
            }
        }
        return ok("").with("BussinsessList", list);
    }

    private String packagePath() {
        Version version = server.seed.version;
        return "/app/dalusi_" + version.name + ".apk";
    }

    /** The bytes of the latest package when the path names it and its file is there; null otherwise. */
    byte[] packageFile(String path) throws IOException {
        Path file = Paths.get(server.seed.version.packageFile);
        return path.equals(packagePath()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private J checkVersion(Req req) {
        Version version = server.seed.version;
        boolean newer = version.code > req.integer("currentVersionCode", 0);
        return ok(newer ? "发现新版本 " + version.name : "当前已是最新版本").with("HasNewVersion", newer)
                .with("NewVersionCode", String.valueOf(version.code)).with("NewVersionName", version.name)
                .with("NewVersionUrl", StubServer.HOST + packagePath());
    }

    private J about(Req req) {
        return ok("关于大律司").with("Body", server.seed.about);
    }
}

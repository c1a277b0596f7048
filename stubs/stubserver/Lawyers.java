// Stand-in for the app server's lawyers: their practice areas, profiles, albums, comments, the users' follows and
// lawyer books, and each lawyer's chat (IM) account.
package stubserver;

import stubserver.StubServer.J;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.now;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.page;
import static stubserver.StubServer.refuse;
import static stubserver.StubServer.yuan;

final class Lawyers {

    static final class Area {
        int id;
        String name;
    }

    static final class Photo {
        String description;
        String time;
    }

    static final class Lawyer {
        int id;
        String name;
        List<Integer> types = new ArrayList<Integer>();
        List<Integer> areas = new ArrayList<Integer>();
        String province;
        String city;
        String birthProvince;
        String birthCity;
        String department;
        String license;
        String signature;
        double price;
        int winPercent;
        int consulted;
        String phone;
        String im;
        List<Photo> album = new ArrayList<Photo>();
    }

    static final class Comment {
        int lawyerId;
        String userName;
        String text;
        int rating;
        String time;
    }

    private final StubServer server;
    final List<Comment> comments = new ArrayList<Comment>();

    Lawyers(StubServer server) {
        this.server = server;
        server.route("GetBussinessList", this::areaList);
        server.route("U_GetPrivateLawyer", this::lawyerList);
        server.route("U_SearchLawyer", this::search);
        server.route("U_ViewLawyer", this::detail);
        server.route("U_UserFocusLawyer", this::follow);
        server.route("U_UserFocusList", this::followList);
        server.route("U_GetLawyerCollection", this::book);
        server.route("GetLawyerComment", this::commentList);
        server.route("U_ViewLawyerAlbum", this::album);
        server.route("U_GetLawyerChatAccountInfo", this::chatAccount);
        server.route("U_CheckCallable", this::callable);
        for (Lawyer lawyer : server.seed.lawyers) {
            photo(lawyer);
            for (int i = 0; i < lawyer.album.size(); i++) {
                server.picture(albumPath(lawyer, i));
            }
        }
    }

    Lawyer byId(int id) {
        for (Lawyer lawyer : server.seed.lawyers) {
            if (lawyer.id == id) {
                return lawyer;
            }
        }
        return null;
    }

    Lawyer get(String id) {
        try {
            Lawyer lawyer = byId(Integer.parseInt(id));
            if (lawyer != null) {
                return lawyer;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw refuse("错误律师ID");
    }

    String photo(Lawyer lawyer) {
        return server.picture(photoPath(lawyer));
    }

    private static String albumPath(Lawyer lawyer, int index) {
        return "/upload/album/" + lawyer.id + "_" + (index + 1) + ".png";
    }

    private static String photoPath(Lawyer lawyer) {
        return "/upload/lawyer/" + lawyer.id + ".png";
    }

    /** The lawyer's practice areas as text. */
    String skills(Lawyer lawyer) {
        StringBuilder text = new StringBuilder();
        for (Area area : server.seed.areas) {
            if (lawyer.areas.contains(area.id)) {
                text.append(text.length() == 0 ? "" : "、").append(area.name);
            }
        }
        return text.toString();
    }

    /** Whether a place matches a filter: no filter, "不限", or the same name with or without 省/市. */
    static boolean matches(String place, String filter) {
        return filter.isEmpty() || "不限".equals(filter) || place.replaceAll("[省市]$", "").equals(filter.replaceAll("[省市]$", ""));
    }

    private static boolean inRegion(String province, String city, Req req, String prefix) {
        String filter = req.str(prefix + "Province");
        return matches(province, filter) && (filter.isEmpty() || matches(city, req.str(prefix + "City")));
    }

    private J item(Lawyer lawyer) {
        return new J().with("LawyerId", String.valueOf(lawyer.id)).with("LawyerName", lawyer.name)
                .with("PhotoUrl", photo(lawyer)).with("Bussiness", skills(lawyer))
                .with("Region", lawyer.province + " " + lawyer.city);
    }

    private J areaList(Req req) {
        int type = req.integer("type", 3);
        List<J> list = new ArrayList<J>();
        for (Area area : server.seed.areas) {
            for (Lawyer lawyer : server.seed.lawyers) {
                if (lawyer.areas.contains(area.id) && (type == 3 || lawyer.types.contains(type))) {
                    list.add(new J().with("BussinessId", String.valueOf(area.id)).with("BussinessName", area.name));
                    break;
                }
            }
        }
        return ok("").with("BussinessList", list);
    }

    private J lawyerList(Req req) {
        int type = req.integer("Type", 1);
        int area = req.integer("BussinessId", -1);
        List<Integer> follows = type == 3 ? new ArrayList<Integer>(req.user().follows) : null;
        List<J> list = new ArrayList<J>();
        for (Lawyer lawyer : server.seed.lawyers) {
            if ((type == 3 ? follows.contains(lawyer.id) : lawyer.types.contains(type))
                    && (area < 0 || lawyer.areas.contains(area)) && inRegion(lawyer.province, lawyer.city, req, "")) {
                list.add(item(lawyer).with("Price", yuan(lawyer.price)));
            }
        }
        return ok("").with("LawyerList", page(list, req));
    }

    private J search(Req req) {
        String name = req.str("LawyerName");
        int area = req.integer("BussinessId", -1);
        int win = Integer.parseInt("0" + req.str("LawsuitWinPercent").replaceAll("\\D", ""));
        List<J> list = new ArrayList<J>();
        for (Lawyer lawyer : server.seed.lawyers) {
            if (lawyer.name.contains(name) && (area <= 0 || lawyer.areas.contains(area)) && lawyer.winPercent >= win
                    && inRegion(lawyer.province, lawyer.city, req, "")
                    && inRegion(lawyer.birthProvince, lawyer.birthCity, req, "BirthPlace")
                    && lawyer.department.contains(req.str("Department"))) {
                list.add(item(lawyer));
            }
        }
        return ok("").with("LawyerList", page(list, req));
    }

    private J detail(Req req) {
        Lawyer lawyer = get(req.str("lawyerId"));
        Accounts.User user = server.accounts.byToken(req.token);
        int good = 0;
        for (Comment comment : comments) {
            if (comment.lawyerId == lawyer.id && comment.rating >= 4) {
                good++;
            }
        }
        return ok("").with("LawyerName", lawyer.name).with("LawyerHeadPhotoUrl", photo(lawyer))
                .with("Bussiness", skills(lawyer)).with("LicenseNum", lawyer.license).with("Province", lawyer.province)
                .with("City", lawyer.city).with("Signiture", lawyer.signature)
                .with("ConsultedTimes", String.valueOf(lawyer.consulted + server.orders.taken(lawyer.id)))
                .with("GoodComment", String.valueOf(good)).with("Price", yuan(lawyer.price))
                .with("Focused", user != null && user.follows.contains(lawyer.id));
    }

    private J follow(Req req) {
        Accounts.User user = req.user();
        Lawyer lawyer = get(req.str("lawyerId"));
        if ("2".equals(req.str("Type"))) {
            user.follows.remove(lawyer.id);
            return ok("已取消关注");
        }
        user.follows.add(lawyer.id);
        return ok("关注成功");
    }

    private J followList(Req req) {
        List<J> list = new ArrayList<J>();
        for (int id : req.user().follows) {
            list.add(item(byId(id)));
        }
        return ok("").with("LawyerList", list);
    }

    /** The user's lawyer book: the lawyers of the user's orders and the lawyers the user follows. */
    private J book(Req req) {
        Accounts.User user = req.user();
        List<J> list = new ArrayList<J>();
        for (Lawyer lawyer : server.seed.lawyers) {
            if (user.follows.contains(lawyer.id) || server.orders.dealtWith(user, lawyer.id)) {
                list.add(item(lawyer).with("PhotoUrl", photoPath(lawyer).substring(1)));
            }
        }
        return ok("").with("LawyerList", page(list, req));
    }

    void addComment(Lawyer lawyer, String userName, String text, int rating) {
        Comment comment = new Comment();
        comment.lawyerId = lawyer.id;
        comment.userName = userName;
        comment.text = text;
        comment.rating = rating;
        comment.time = now();
        comments.add(0, comment);
    }

    private J commentList(Req req) {
        Lawyer lawyer = get(req.str("LawyerId"));
        List<J> list = new ArrayList<J>();
        for (Comment comment : comments) {
            if (comment.lawyerId == lawyer.id) {
                list.add(new J().with("UserName", comment.userName).with("CommentTime", comment.time)
                        .with("CommentText", comment.text));
            }
        }
        return ok("").with("CommentCount", list.size()).with("CommentList", page(list, req));
    }

    private J album(Req req) {
        Lawyer lawyer = get(req.str("LawyerId"));
        List<J> list = new ArrayList<J>();
        for (int i = 0; i < lawyer.album.size(); i++) {
            list.add(new J().with("PhotoId", lawyer.id * 100 + i + 1).with("PictureUrl", albumPath(lawyer, i))
                    .with("PhotoTime", lawyer.album.get(i).time).with("Description", lawyer.album.get(i).description));
        }
        return ok("").with("LawyerPictureList", page(list, req));
    }

    private J chatAccount(Req req) {
        Accounts.User user = req.user(3);
        for (Lawyer lawyer : server.seed.lawyers) {
            if (lawyer.im.equals(req.str("cloopenVoipAccount"))) {
                return ok("").with("LawyerId", String.valueOf(lawyer.id)).with("LawyerName", lawyer.name)
                        .with("LawyerHeadPhotoUrl", photo(lawyer)).with("LawyerPhone", lawyer.phone)
                        .with("HasDoingBussiness", server.orders.inProgress(user, lawyer.id));
            }
        }
        throw refuse("该账号不是律师");
    }

    private J callable(Req req) {
        Lawyer lawyer = get(req.str("lawyerId"));
        if (!server.orders.inProgress(req.user(), lawyer.id)) {
            throw refuse("请购买更高级服务获取电话服务");
        }
        return ok("").with("LawyerPhone", lawyer.phone);
    }
}

// Stand-in for the app server's orders: service, escort, private-lawyer, in-chat and lawsuit orders and their states,
// payment from the wallet or a coupon (Alipay and WeChat get only what they build their requests from, and mark
// nothing paid), comments, invoices and refunds. Lawyers take a pushed order when it is pushed again.
package stubserver;

import stubserver.Accounts.Coupon;
import stubserver.Accounts.User;
import stubserver.Lawyers.Lawyer;
import stubserver.StubServer.J;
import stubserver.StubServer.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static stubserver.StubServer.money;
import static stubserver.StubServer.now;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.page;
import static stubserver.StubServer.refuse;
import static stubserver.StubServer.yuan;

final class Orders {

    static final int LAWSUIT = 7;
    private static final int WITH_LAWYER = 6;
    private static final String[] STATUS = {"", "待支付", "待接单", "已接单", "进行中", "已完成", "已撤销"};

    static final class Order {
        int id;
        int num;
        int userId;
        int category;
        int businessId;
        String businessName;
        String priceName = "";
        int number = 1;
        int hours;
        double amount;
        double paid;
        String province = "";
        String city = "";
        String note = "";
        String title = "";
        String time;
        int status = 1;
        int lawyerId;
        boolean commented;
        String commentBody = "";
        String commentTime = "";
        boolean invoiced;
        boolean refunded;
    }

    static final class Invoice {
        int id;
        int userId;
        String organization;
        String serviceName;
        String recipient;
        String phone;
        String address;
        double amount;
        double postage;
        String time;
        int status = 1;
    }

    static final class Refund {
        int userId;
        Order order;
        String reason;
        String time;
    }

    /** What an Alipay or WeChat request would charge. */
    private static final class Charge {
        final String subject;
        final double amount;

        Charge(String subject, double amount) {
            this.subject = subject;
            this.amount = amount;
        }
    }

    private final StubServer server;
    final List<Order> orders = new ArrayList<Order>();
    private final List<Invoice> invoices = new ArrayList<Invoice>();
    private final List<Refund> refunds = new ArrayList<Refund>();
    private int trades;

    Orders(StubServer server) {
        this.server = server;
        server.route("U_AddOrder", this::addOrder);
        server.route("U_AddAccompanyingLawyerOrder", this::addOrder);
        server.route("U_AddPrivateLawyerOrder", this::addPrivateOrder);
        server.route("U_AddFreeOrder", this::addFreeOrder);
        server.route("U_AddLawsuitOrder", this::addLawsuit);
        server.route("U_GetOrderList", this::orderList);
        server.route("U_GetLawsuitOrderList", this::lawsuitList);
        server.route("U_ViewOrderDetail", this::detail);
        server.route("U_CancelOrder", this::cancel);
        server.route("U_RePush", this::rePush);
        server.route("U_GetOrderPayInfo", this::payInfo);
        server.route("U_Comment", this::comment);
        server.route("U_PayOrderFromWallet", this::payFromWallet);
        server.route("U_PayFromCouponOnly", this::payFromCoupon);
        server.route("GetAlipayInfo", this::alipayInfo);
        server.route("U_GetWxPrepayId", this::wxPrepayId);
        server.route("U_GetOrderListForReciept", this::invoiceOrders);
        server.route("U_AddReciept", this::addInvoice);
        server.route("U_GetRecieptList", this::invoiceList);
        server.route("U_GetOrderListForRefund", this::refundOrders);
        server.route("U_AddRefund", this::addRefund);
        server.route("U_GetRefundList", this::refundList);
    }

    private Order order(User user, String id) {
        for (Order order : orders) {
            if (String.valueOf(order.id).equals(id) && order.userId == user.id) {
                return order;
            }
        }
        throw refuse("订单不存在");
    }

    private Order add(User user, Order order) {
        order.id = orders.size() + 1;
        order.num = Integer.parseInt(new SimpleDateFormat("MMdd").format(new Date()) + String.format("%04d", order.id % 10000));
        order.userId = user.id;
        order.time = now();
        orders.add(order);
        return order;
    }

    /** The amount the order waits for now: the full price, the lawsuit's half earnest or its balance. */
    private static double due(Order order) {
        if (order.status == 1) {
            return order.category == LAWSUIT ? money(order.amount / 2) : order.amount;
        }
        return order.category == LAWSUIT && order.status == 4 ? money(order.amount - order.paid) : 0;
    }

    private static String statusText(Order order) {
        if (order.category == LAWSUIT && (order.status == 1 || order.status == 4)) {
            return order.status == 1 ? "待付定金" : "待付尾款";
        }
        return STATUS[order.status];
    }

    private void paid(Order order, double amount) {
        order.paid = money(order.paid + amount);
        if (order.category == LAWSUIT) {
            order.status = order.status == 1 ? 2 : 5;
        } else {
            order.status = order.lawyerId > 0 ? 3 : 2;
        }
    }

    private J newOrder(Order order) {
        return ok("下单成功").with("OrderId", String.valueOf(order.id)).with("OrderNum", String.valueOf(order.num))
                .with("Pay", yuan(due(order)));
    }

    /** The lawyer's picture, or the business's when no lawyer has the order. */
    private String picture(Order order) {
        Lawyer lawyer = server.lawyers.byId(order.lawyerId);
        return lawyer != null ? server.lawyers.photo(lawyer) : server.picture(Catalog.picturePath(order.businessId));
    }

    private J item(Order order) {
        Lawyer lawyer = server.lawyers.byId(order.lawyerId);
        return new J().with("CategoryId", order.category).with("OrderId", order.id).with("OrderNum", order.num)
                .with("LawyerId", order.lawyerId).with("LawyerName", lawyer == null ? "" : lawyer.name)
                .with("LawyerHeadPhotoUrl", picture(order)).with("BussinessName", order.businessName)
                .with("PriceName", order.priceName).with("OrderTime", order.time).with("OrderStatus", statusText(order))
                .with("OrderStatusId", order.status);
    }

    private J addOrder(Req req) {
        User user = req.user();
        Catalog.Business business = server.catalog.business(req.integer("BussinessId", 0));
        if (business.category == LAWSUIT) {
            throw refuse("请发布诉讼需求");
        }
        Order order = new Order();
        order.category = business.category;
        order.businessId = business.id;
        order.businessName = business.name;
        double unit;
        order.hours = req.integer("AccompanyingHours", 0);
        if (order.hours > 0) {
            if (business.hourPrice <= 0) {
                throw refuse("该服务不能自定义时长");
            }
            order.priceName = order.hours + "小时";
            unit = business.hourPrice * order.hours;
        } else {
            Catalog.Price price = server.catalog.price(business, req.integer("PriceId", 0));
            order.priceName = price.name;
            unit = price.price;
        }
        order.number = business.canBuyMultiple ? Math.max(1, req.integer("Number", 1)) : 1;
        order.amount = money(unit * order.number);
        order.province = req.str("Province");
        order.city = req.str("City");
        if (!req.str("LawyerId").isEmpty()) {
            order.lawyerId = server.lawyers.get(req.str("LawyerId")).id;
        }
        return newOrder(add(user, order));
    }

    private J addPrivateOrder(Req req) {
        User user = req.user();
        Lawyer lawyer = server.lawyers.get(req.str("LawyerId"));
        int type = req.integer("Type", 1);
        if (!lawyer.types.contains(type)) {
            throw refuse(type == 1 ? "该律师不接受私人律师服务" : "该律师不接受法律顾问服务");
        }
        Order order = new Order();
        order.category = WITH_LAWYER;
        order.businessName = type == 1 ? "私人律师" : "法律顾问";
        order.priceName = order.businessName + " " + lawyer.name;
        order.amount = lawyer.price;
        order.lawyerId = lawyer.id;
        order.province = lawyer.province;
        order.city = lawyer.city;
        return newOrder(add(user, order));
    }

    private J addFreeOrder(Req req) {
        User user = req.user();
        Lawyer lawyer = server.lawyers.get(req.str("LawyerId"));
        double price = money(req.number("Price"));
        if (price < 1) {
            throw refuse("支付金额必须大于1元");
        }
        Order order = new Order();
        order.category = WITH_LAWYER;
        order.businessName = "律师服务费";
        order.priceName = "自定义金额";
        order.amount = price;
        order.lawyerId = lawyer.id;
        return newOrder(add(user, order));
    }

    private J addLawsuit(Req req) {
        User user = req.user();
        Catalog.Business business = server.catalog.business(req.integer("BussinessId", 0));
        String title = req.str("Title");
        double amount = money(req.number("Amount"));
        if (business.category != LAWSUIT) {
            throw refuse("请选择诉讼类型");
        } else if (title.isEmpty() || title.length() > 15) {
            throw refuse("标题须为1到15个字");
        } else if (amount < 1) {
            throw refuse("意向金额不能少于1元");
        }
        Order order = new Order();
        order.category = LAWSUIT;
        order.businessId = business.id;
        order.businessName = business.name;
        order.title = title;
        order.amount = amount;
        order.province = req.str("Province");
        order.city = req.str("City");
        order.note = req.str("Note");
        return newOrder(add(user, order));
    }

    private J orderList(Req req) {
        User user = req.user();
        boolean done = req.integer("type", 1) == 2;
        List<J> list = new ArrayList<J>();
        for (Order order : orders) {
            if (order.userId == user.id && (order.status >= 5) == done) {
                list.add(0, item(order));
            }
        }
        return ok("").with("OrderList", page(list, req));
    }

    private J lawsuitList(Req req) {
        User user = req.user();
        List<J> list = new ArrayList<J>();
        for (Order order : orders) {
            if (order.userId == user.id && order.category == LAWSUIT) {
                list.add(0, new J().with("OrderId", String.valueOf(order.id))
                        .with("Region", order.province + " " + order.city).with("Title", order.title).with("Note", order.note)
                        .with("Amount", yuan(order.amount)).with("OrderTime", order.time)
                        .with("OrderStatus", statusText(order)).with("OrderStatusId", order.status)
                        .with("BussinessName", order.businessName));
            }
        }
        return ok("").with("OrderList", page(list, req));
    }

    private J detail(Req req) {
        Order order = order(req.user(), req.str("orderId"));
        Lawyer lawyer = server.lawyers.byId(order.lawyerId);
        String amount = yuan(order.amount);
        return ok("").with("OrderId", order.id).with("OrderNum", String.valueOf(order.num))
                .with("CategoryId", order.category).with("OrderStatusId", order.status)
                .with("OrderStatus", statusText(order)).with("BussinessName", order.businessName)
                .with("PriceName", order.priceName).with("Province", order.province).with("City", order.city)
                .with("Department", lawyer == null ? "" : lawyer.department).with("Amount", amount).with("Price", amount).with("Note", order.note)
                .with("LawyerId", lawyer == null ? "" : String.valueOf(lawyer.id))
                .with("LawyerName", lawyer == null ? "" : lawyer.name).with("LawyerHeadPhotoUrl", picture(order))
                .with("LawsuitWinPercent", lawyer == null ? "" : lawyer.winPercent + "%")
                .with("SkilledBussiness", lawyer == null ? "" : server.lawyers.skills(lawyer))
                .with("LawyerPhone", lawyer == null ? "" : lawyer.phone).with("LawyerVoip", lawyer == null ? "" : lawyer.im)
                .with("Commented", order.commented).with("CommentBody", order.commentBody)
                .with("CommentTime", order.commentTime);
    }

    private J cancel(Req req) {
        Order order = order(req.user(), req.str("orderId"));
        if (order.status != 1) {
            throw refuse("订单已支付，不能撤销");
        }
        order.status = 6;
        return ok("订单已撤销");
    }

    /** Pushes a waiting order to the lawyers again; the first who practises in its area takes it, nearest first. */
    private J rePush(Req req) {
        Order order = order(req.user(), req.str("orderId"));
        if (order.status != 2) {
            throw refuse("该订单不在等待接单");
        }
        int area = order.businessId > 0 ? server.catalog.business(order.businessId).area : 0;
        Lawyer taker = null;
        for (Lawyer lawyer : server.seed.lawyers) {
            if (lawyer.areas.contains(area) && (taker == null || !Lawyers.matches(taker.province, order.province)
                    && Lawyers.matches(lawyer.province, order.province))) {
                taker = lawyer;
            }
        }
        if (taker == null) {
            return ok("已重新推送，请等待律师接单");
        }
        order.lawyerId = taker.id;
        order.status = order.category == LAWSUIT ? 4 : 3;
        return ok(taker.name + "律师已接单");
    }

    private J payInfo(Req req) {
        Order order = order(req.user(), req.str("orderId"));
        if (due(order) <= 0) {
            throw refuse("该订单无需支付");
        }
        return newOrder(order);
    }

    private J comment(Req req) {
        User user = req.user();
        Order order = order(user, req.str("OrderId"));
        Lawyer lawyer = server.lawyers.get(req.str("LawyerId"));
        if (order.status != 5 || order.lawyerId != lawyer.id) {
            throw refuse("订单完成后才能评论");
        } else if (order.commented) {
            throw refuse("该订单已评论");
        } else if (req.str("CommentText").isEmpty()) {
            throw refuse("评论内容不能为空");
        }
        order.commented = true;
        order.commentBody = req.str("CommentText");
        order.commentTime = now();
        String name = user.name.isEmpty() ? user.phone.substring(0, 3) + "****" + user.phone.substring(7) : user.name;
        server.lawyers.addComment(lawyer, name, order.commentBody, req.integer("Rating", 5));
        return ok("评论成功");
    }

    private Invoice invoice(User user, String id) {
        for (Invoice invoice : invoices) {
            if (String.valueOf(invoice.id).equals(id) && invoice.userId == user.id) {
                return invoice;
            }
        }
        throw refuse("发票不存在");
    }

    private Invoice unpaidInvoice(User user, String id) {
        Invoice invoice = invoice(user, id);
        if (invoice.status != 1) {
            throw refuse("邮费已支付");
        }
        return invoice;
    }

    private Order unpaidOrder(User user, String id) {
        Order order = order(user, id);
        if (due(order) <= 0) {
            throw refuse("该订单无需支付");
        }
        return order;
    }

    private J payFromWallet(Req req) {
        User user = req.user();
        if (req.str("OrderId").isEmpty() && !req.str("RecieptId").isEmpty()) {
            Invoice invoice = unpaidInvoice(user, req.str("RecieptId"));
            if (invoice.postage > user.balance) {
                throw refuse("余额不足");
            }
            server.accounts.move(user, "发票邮费", -invoice.postage);
            invoice.status = 2;
            return ok("支付成功");
        }
        Order order = unpaidOrder(user, req.str("OrderId"));
        double due = due(order);
        Coupon coupon = server.accounts.coupon(user, req.str("CouponId"));
        double cost = money(due - (coupon == null ? 0 : Math.min(coupon.value, due)));
        if (cost > user.balance) {
            throw refuse("余额不足");
        }
        if (coupon != null) {
            coupon.used = true;
        }
        if (cost > 0) {
            server.accounts.move(user, "支付订单" + order.num, -cost);
        }
        paid(order, due);
        return ok("支付成功");
    }

    private J payFromCoupon(Req req) {
        User user = req.user();
        Order order = unpaidOrder(user, req.str("orderId"));
        Coupon coupon = server.accounts.coupon(user, req.str("couponId"));
        if (coupon == null || coupon.value < due(order)) {
            throw refuse("代金券面额不足");
        }
        coupon.used = true;
        paid(order, due(order));
        return ok("支付成功");
    }

    private Charge charge(Req req) {
        User user = req.user();
        if (!req.str("total_fee").isEmpty()) {
            double fee = money(req.number("total_fee"));
            if (fee <= 0) {
                throw refuse("充值金额须大于0");
            }
            return new Charge("钱包充值", fee);
        } else if (req.str("OrderId").isEmpty() && !req.str("RecieptId").isEmpty()) {
            return new Charge("发票邮费", unpaidInvoice(user, req.str("RecieptId")).postage);
        } else if (req.str("OrderId").isEmpty()) {
            throw refuse("支付信息不完整");
        }
        Order order = unpaidOrder(user, req.str("OrderId"));
        Coupon coupon = server.accounts.coupon(user, req.str("CouponId"));
        return new Charge(order.businessName, money(due(order) - (coupon == null ? 0 : Math.min(coupon.value, due(order)))));
    }

    private String tradeNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++trades);
    }

    private J alipayInfo(Req req) {
        Charge charge = charge(req);
        return ok("").with("Out_Trade_No", tradeNo()).with("Subject", charge.subject).with("Body", "大律司-" + charge.subject)
                .with("Total_Fee", yuan(charge.amount))
                .with("Notify_Url", StubServer.HOST + "/Dlaws/api/AlipayNotify");
    }

    private J wxPrepayId(Req req) {
        charge(req);
        // The id is built here from the local trade number and is not one issued by WeChat Pay,
        // which gives prepay ids only from its own order API.
        return ok("").with("prepay_id", "wx" + tradeNo());
    }

    /** The user's orders that were paid and are neither invoiced nor refunded, in the given states. */
    private List<J> paidOrders(User user, int lowest, int highest) {
        List<J> list = new ArrayList<J>();
        for (Order order : orders) {
            if (order.userId == user.id && order.paid > 0 && !order.invoiced && !order.refunded
                    && order.status >= lowest && order.status <= highest) {
                list.add(0, item(order).with("OrderNum", String.valueOf(order.num)).with("PayedAmount", order.paid));
            }
        }
        return list;
    }

    private List<Order> picked(User user, String ids, int lowest, int highest) {
        List<Order> list = new ArrayList<Order>();
        for (String id : new HashSet<String>(Arrays.asList(ids.split(",")))) {
            Order order = order(user, id.trim());
            if (order.paid <= 0 || order.invoiced || order.refunded || order.status < lowest || order.status > highest) {
                throw refuse("订单" + order.num + "不能办理");
            }
            list.add(order);
        }
        return list;
    }

    private J invoiceOrders(Req req) {
        List<J> list = paidOrders(req.user(), 2, 5);
        return ok(list.isEmpty() ? "暂无可开发票的订单" : "").with("OrderList", list);
    }

    private J addInvoice(Req req) {
        User user = req.user();
        List<Order> picked = picked(user, req.str("ListOrderId"), 2, 5);
        Invoice invoice = new Invoice();
        for (Order order : picked) {
            invoice.amount = money(invoice.amount + order.paid);
        }
        invoice.organization = req.str("Organization");
        invoice.serviceName = req.str("ServiceName");
        invoice.recipient = req.str("Recipient");
        invoice.phone = req.str("Phone");
        invoice.address = req.str("Address");
        if (invoice.amount < 100) {
            throw refuse("开票金额须满100元");
        } else if (invoice.organization.isEmpty() || invoice.recipient.isEmpty() || invoice.phone.isEmpty()
                || invoice.address.isEmpty()) {
            throw refuse("请填写完整的发票信息");
        }
        for (Order order : picked) {
            order.invoiced = true;
        }
        invoice.id = invoices.size() + 1;
        invoice.userId = user.id;
        invoice.postage = server.seed.postage;
        invoice.time = now();
        invoices.add(invoice);
        return ok("发票已提交").with("RecieptId", invoice.id).with("Postage", invoice.postage);
    }

    private J invoiceList(Req req) {
        User user = req.user();
        List<J> list = new ArrayList<J>();
        for (Invoice invoice : invoices) {
            if (invoice.userId == user.id) {
                list.add(0, new J().with("RecieptId", invoice.id).with("Postage", invoice.postage)
                        .with("Amount", invoice.amount).with("ServiceName", invoice.serviceName)
                        .with("GeneratedDate", invoice.time).with("StatusId", invoice.status));
            }
        }
        return ok("").with("ListReciept", list);
    }

    private J refundOrders(Req req) {
        List<J> list = paidOrders(req.user(), 2, 4);
        return ok(list.isEmpty() ? "暂无可退款的订单" : "").with("OrderList", list);
    }

    private J addRefund(Req req) {
        User user = req.user();
        List<Order> picked = picked(user, req.str("OrderId"), 2, 4);
        if (req.str("RefundReason").isEmpty()) {
            throw refuse("请填写退款原因");
        }
        for (Order order : picked) {
            Refund refund = new Refund();
            refund.userId = user.id;
            refund.order = order;
            refund.reason = req.str("RefundReason");
            refund.time = now();
            refunds.add(refund);
            order.refunded = true;
        }
        return ok("退款申请已提交");
    }

    private J refundList(Req req) {
        User user = req.user();
        List<J> list = new ArrayList<J>();
        for (Refund refund : refunds) {
            if (refund.userId == user.id) {
                Lawyer lawyer = server.lawyers.byId(refund.order.lawyerId);
                list.add(0, new J().with("OrderId", refund.order.id).with("BussinessName", refund.order.businessName)
                        .with("LawyerName", lawyer == null ? "" : lawyer.name).with("OrderDate", refund.order.time)
                        .with("RefundStatus", "审核中").with("RefundStatusId", 1));
            }
        }
        return ok("").with("ListRefund", list);
    }

    /** How many orders the lawyer has taken. */
    int taken(int lawyerId) {
        int count = 0;
        for (Order order : orders) {
            if (order.lawyerId == lawyerId && order.status >= 3 && order.status <= 5) {
                count++;
            }
        }
        return count;
    }

    boolean dealtWith(User user, int lawyerId) {
        for (Order order : orders) {
            if (order.userId == user.id && order.lawyerId == lawyerId && order.status != 6) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user has an order the lawyer is working on. */
    boolean inProgress(User user, int lawyerId) {
        for (Order order : orders) {
            if (order.userId == user.id && order.lawyerId == lawyerId && (order.status == 3 || order.status == 4)) {
                return true;
            }
        }
        return false;
    }

    /** How many users paid for the business. */
    int buyers(int businessId) {
        Set<Integer> users = new HashSet<Integer>();
        for (Order order : orders) {
            if (order.businessId == businessId && order.paid > 0) {
                users.add(order.userId);
            }
        }
        return users.size();
    }
}

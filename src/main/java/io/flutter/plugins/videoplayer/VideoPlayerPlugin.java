/*
 * Connects Flutter's Android video player API to native players and adds a second method channel
 * for extra player features. onAttachedToEngine must run first, because it builds the FlutterState
 * that every create call reads. Each create call takes the next id, builds a texture-backed or
 * platform-view player, and registers its per-id instance API and its entry in videoPlayers. The
 * extra channel handles seamless URL changes, track and first-frame reporting, and subtitle
 * selection. It also inspects subtitle scripts on worker threads, replying through mainHandler,
 * and sends danmaku commands to the player's view, queuing them until that view exists.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.platformview.DanmakuView;
import io.flutter.plugins.videoplayer.platformview.PlatformVideoViewFactory;
import io.flutter.plugins.videoplayer.platformview.PlatformViewVideoPlayer;
import io.flutter.plugins.videoplayer.texture.TextureVideoPlayer;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Android platform implementation of the VideoPlayerPlugin. */
public class VideoPlayerPlugin implements FlutterPlugin, AndroidVideoPlayerApi {
  private static final String TAG = "VideoPlayerPlugin";

  static final String SIMPLIFIED_ONLY = "\u4e07\u4e1c\u4e1d\u4e24\u4e25\u4e2a\u4e34\u4e3a\u4e49\u4e4c\u4e50\u4e54\u4e60\u4e61\u4e66\u4e70\u4e71\u4e89\u4e8e\u4e8f\u4e91\u4e9a\u4ea7\u4ea9\u4eb2\u4eb5\u4ebf\u4ec5\u4ece\u4ed3\u4eea\u4eec\u4ef7\u4f17\u4f18\u4f1a\u4f20\u4f24\u4f26\u4f2a\u4f53\u4f59\u4fa0\u4fa3\u4fa5\u4fa6\u4fa7\u4fa8\u4fe9\u4fea\u4fed\u503a\u503e\u507f\u513f\u5151\u5170\u5173\u5174\u517b\u517d\u5185\u5188\u518c\u5199\u519b\u519c\u51b2\u51b3\u51b5\u51bb\u51c0\u51c6\u51c9\u51cf\u51d1\u51db\u51e0\u51e4\u51ed\u51ef\u51fb\u51ff\u5212\u5218\u5219\u521a\u521b\u5220\u522b\u5239\u5242\u5251\u5267\u529d\u529e\u52a1\u52a8\u52b1\u52b2\u52b3\u52bf\u52cb\u5300\u533a\u533b\u534e\u534f\u5355\u5356\u5362\u5364\u536b\u5374\u5382\u5385\u5386\u5389\u538b\u538c\u5395\u53bf\u53c2\u53cc\u53d1\u53d8\u53e0\u53f6\u53f7\u53f9\u540e\u5413\u5415\u5417\u5428\u542c\u542f\u5434\u5458\u545b\u545c\u548f\u54cd\u54d1\u54d2\u54d4\u54d7\u54df\u5520\u5524\u5567\u556c\u556d\u556e\u5570\u5578\u55b7\u56e2\u56ed\u56f4\u56fd\u56fe\u5706\u5723\u573a\u574f\u5757\u575a\u575b\u575d\u575e\u575f\u5760\u5784\u5792\u57a6\u57ab\u57ad\u5899\u58ee\u58f0\u58f3\u58f6\u5904\u5907\u590d\u5934\u5939\u593a\u5956\u5965\u5987\u5988\u59a9\u59aa\u59d7\u5a05\u5a06\u5a07\u5a31\u5a32\u5a34\u5a74\u5a75\u5a76\u5ad2\u5ad4\u5b59\u5b66\u5b81\u5b9d\u5b9e\u5ba0\u5ba1\u5baa\u5bab\u5bbd\u5bbe\u5bdd\u5bf9\u5bfb\u5bfc\u5bff\u5c06\u5c14\u5c18\u5c1d\u5c27\u5c38\u5c3d\u5c42\u5c4a\u5c5e\u5c61\u5c81\u5c82\u5c96\u5c97\u5c9a\u5c9b\u5cad\u5ce1\u5ce6\u5d2d\u5d58\u5dc5\u5e01\u5e05\u5e08\u5e10\u5e18\u5e1c\u5e26\u5e27\u5e2e\u5e76\u5e84\u5e86\u5e90\u5e93\u5e94\u5e99\u5e9e\u5e9f\u5f00\u5f02\u5f03\u5f20\u5f25\u5f2f\u5f39\u5f3a\u5f52\u5f53\u5f55\u5f66\u5f7b\u5f84\u5fc6\u5fcf\u5fe7\u6000\u6001\u6002\u6003\u6004\u6005\u6006\u601c\u603b\u604b\u6052\u6076\u6078\u6079\u607a\u607b\u607c\u60a6\u60af\u60ca\u60e7\u60e8\u60e9\u60eb\u60ec\u60ed\u60ee\u60ef\u6120\u6124\u613f\u61d2\u620f\u6218\u6237\u6251\u6267\u6269\u626b\u626c\u6270\u629a\u629b\u629f\u62a0\u62a1\u62a2\u62a4\u62a5\u62c5\u62df\u62e2\u62e3\u62e5\u62e6\u62e7\u62e8\u62e9\u631a\u631b\u631d\u631e\u631f\u6320\u6321\u6323\u6324\u6325\u635e\u635f\u6361\u6362\u6363\u636e\u63b3\u63b4\u63b7\u63b8\u63ba\u63fd\u6400\u6401\u6402\u6405\u643a\u6444\u6446\u6447\u644a\u6491\u64b5\u64b8\u6512\u654c\u655b\u6570\u658b\u6597\u65a9\u65ad\u65e0\u65e7\u65f6\u65f7\u6619\u663c\u663e\u664b\u6652\u6653\u6655\u6656\u6682\u672f\u6734\u673a\u6740\u6742\u6743\u6761\u6765\u6768\u6770\u6781\u6784\u67a2\u67a3\u67aa\u67ab\u67dc\u67e0\u6805\u6807\u6808\u680b\u680f\u6811\u6837\u6863\u6865\u6866\u6867\u6868\u6869\u68a6\u68c0\u697c\u6982\u6984\u69db\u69df\u6a2a\u6a31\u6a71\u6a79\u6b22\u6b27\u6b7c\u6b8b\u6b92\u6b93\u6ba1\u6bb4\u6bc1\u6bd5\u6bd9\u6be1\u6c14\u6c22\u6c47\u6c49\u6c61\u6c64\u6c9f\u6ca1\u6ca3\u6ca4\u6ca5\u6ca6\u6ca7\u6caa\u6cde\u6cea\u6cf6\u6cf7\u6cf8\u6cfb\u6cfc\u6cfd\u6cfe\u6d01\u6d12\u6d3c\u6d45\u6d46\u6d47\u6d4a\u6d4b\u6d4e\u6d4f\u6d51\u6d53\u6d8c\u6d9b\u6d9d\u6d9e\u6d9f\u6da1\u6da3\u6da4\u6da6\u6da7\u6da8\u6da9\u6dc0\u6e0a\u6e0e\u6e10\u6e14\u6e17\u6e29\u6e7e\u6e7f\u6e83\u6e85\u6eda\u6ede\u6ee1\u6ee4\u6ee5\u6ee8\u6ee9\u6f47\u6f4b\u6f4d\u6f5c\u6f9c\u6fd2\u706d\u706f\u7075\u707e\u707f\u7089\u7096\u709c\u70b9\u70bc\u70bd\u70c1\u70c2\u70db\u70df\u70e6\u70e7\u70e8\u70e9\u70eb\u70ed\u7115\u7231\u7237\u7275\u728a\u72b6\u72b7\u72b9\u72c8\u72de\u72ec\u72ed\u72ee\u72f1\u730e\u7315\u732a\u732b\u732e\u739b\u73af\u73b0\u73ba\u73d1\u7410\u743c\u7476\u7535\u753b\u7545\u7574\u7597\u759f\u75a0\u75a1\u75ae\u75af\u75c9\u75d2\u75e8\u75ea\u75eb\u7618\u762a\u762b\u763e\u765e\u7663\u766b\u76b1\u76b2\u76cf\u76d0\u76d1\u76d6\u76d7\u76d8\u7740\u7741\u7750\u7751\u7792\u77a9\u77eb\u77ff\u7801\u7816\u781a\u783e\u7840\u788d\u793c\u794e\u7962\u796f\u7977\u7978\u7985\u79bb\u79c3\u79c6\u79cd\u79ef\u79f0\u79fd\u7a33\u7a77\u7a83\u7a8d\u7a91\u7a9c\u7a9d\u7aa5\u7aa6\u7ad6\u7ade\u7b03\u7b14\u7b3a\u7b3c\u7b51\u7b5b\u7b5d\u7b79\u7b7e\u7b80\u7ba9\u7bab\u7bd1\u7bee\u7bf1\u7c7b\u7caa\u7cae\u7d27\u7ea2\u7ea4\u7ea6\u7ea7\u7eaa\u7eac\u7eaf\u7eb2\u7eb3\u7eb5\u7eb7\u7eb8\u7eb9\u7eba\u7ebd\u7ebf\u7ec3\u7ec4\u7ec6\u7ec7\u7ec8\u7ecd\u7ecf\u7ed1\u7ed2\u7ed3\u7ed5\u7ed8\u7ed9\u7edd\u7edf\u7ee2\u7ee3\u7ee7\u7ee9\u7eea\u7eed\u7ef3\u7ef4\u7ef5\u7ef7\u7efc\u7efd\u7eff\u7f00\u7f04\u7f05\u7f06\u7f09\u7f0e\u7f13\u7f14\u7f15\u7f16\u7f18\u7f1a\u7f1d\u7f20\u7f24\u7f25\u7f26\u7f28\u7f29\u7f2a\u7f2d\u7f2e\u7f34\u7f51\u7f57\u7f5a\u7f62\u7f81\u7f9f\u7fd8\u8038\u803b\u8042\u804b\u804c\u8054\u806a\u8083\u80a0\u80a4\u80ae\u80be\u80bf\u80c0\u80c6\u80dc\u80e7\u80f6\u8109\u810f\u8110\u8111\u8113\u811a\u8131\u8138\u814a\u817b\u817e\u8206\u8230\u8231\u827a\u8282\u829c\u82a6\u82c7\u82f9\u830e\u830f\u8327\u8350\u835a\u835e\u835f\u8360\u8361\u8363\u8364\u8367\u836b\u836f\u83b1\u83b2\u83b7\u83b9\u83ba\u841d\u8424\u8425\u8427\u8428\u8471\u848b\u84dd\u84e6\u8537\u853c\u8574\u864f\u8651\u865a\u866b\u867d\u867e\u8680\u8681\u8682\u8695\u86ca\u86ce\u86ee\u86f0\u86f3\u8749\u8748\u877c\u87a8\u8845\u8854\u8865\u886c\u8884\u8885\u889c\u88ad\u88c5\u88e4\u891b\u8934\u89c1\u89c2\u89c4\u89c5\u89c6\u89c8\u89c9\u89e6\u8a89\u8a8a\u8ba1\u8ba2\u8ba4\u8ba5\u8ba8\u8ba9\u8bad\u8bae\u8baf\u8bb0\u8bb2\u8bb3\u8bb4\u8bb6\u8bb7\u8bb8\u8bb9\u8bba\u8bbc\u8bbd\u8bbe\u8bbf\u8bc0\u8bc1\u8bc4\u8bc6\u8bc8\u8bc9\u8bca\u8bcd\u8bcf\u8bd1\u8bd5\u8bd7\u8bda\u8bdd\u8bde\u8be0\u8be2\u8be5\u8be6\u8be7\u8bec\u8bed\u8bef\u8bf1\u8bf4\u8bf5\u8bf7\u8bf8\u8bfa\u8bfb\u8bfe\u8c01\u8c03\u8c08\u8c0b\u8c10\u8c13\u8c15\u8c17\u8c1a\u8c1c\u8c26\u8c28\u8c29\u8c2c\u8c22\u8c23\u8c26\u8c31\u8c34\u8d1d\u8d1f\u8d21\u8d22\u8d23\u8d24\u8d25\u8d26\u8d27\u8d28\u8d29\u8d2a\u8d2b\u8d2d\u8d2e\u8d2f\u8d30\u8d31\u8d34\u8d35\u8d37\u8d38\u8d39\u8d3a\u8d3b\u8d3c\u8d3e\u8d3f\u8d41\u8d42\u8d43\u8d44\u8d48\u8d56\u8d5b\u8d5e\u8d60\u8d62\u8d75\u8d76\u8d8b\u8dc3\u8df5\u8e2a\u8f9e\u8fa9\u8fab\u8fb9\u8fbd\u8fbe\u8fc1\u8fc7\u8fc8\u8fd0\u8fd8\u8fd9\u8fdb\u8fdc\u8fdd\u8fde\u8fdf\u9002\u9009\u900a\u9012\u903b\u9057\u9065\u9093\u90ae\u90bb\u90d1\u915d\u9171\u91ca\u9274\u9488\u9489\u9493\u9499\u949b\u949d\u949e\u949f\u94a0\u94a1\u94a2\u94a5\u94a6\u94a7\u94a9\u94ae\u94b1\u94c1\u94c3\u94c5\u94c6\u94d0\u94db\u94dc\u94dd\u94e3\u94ed\u94ee\u94f6\u94fa\u94fe\u9500\u9501\u9505\u9508\u950b\u9510\u9519\u951a\u9521\u9523\u9524\u9526\u952e\u952f\u9530\u9535\u955c\u9570\u957f\u95e8\u95ea\u95ed\u95ee\u95ef\u95f0\u95f2\u95f4\u95f7\u95f9\u95fa\u95fb\u9601\u9605\u960e\u9610\u9614\u961f\u9633\u9634\u9635\u9636\u9645\u9646\u9648\u9655\u9668\u9669\u968f\u9690\u96be\u96cf\u96f3\u96fe\u9701\u9759\u97e9\u97f5\u9875\u9876\u9879\u987a\u987b\u987d\u987e\u987f\u9881\u9882\u9884\u9885\u9886\u9887\u9888\u988a\u988c\u9891\u9897\u9898\u989d\u989c\u98a4\u98ce\u98de\u9965\u996d\u996e\u9970\u9971\u9972\u997c\u9986\u998b\u998d\u9992\u9a6c\u9a70\u9a71\u9a76\u9a7b\u9a82\u9a84\u9a86\u9a8c\u9a91\u9a97\u9a9a\u9aa4\u9c7c\u9c81\u9c9c\u9ca4\u9cb8\u9e1f\u9e21\u9e23\u9e25\u9e26\u9e2d\u9e33\u9e3d\u9e3f\u9e45\u9e64\u9e66\u9ea6\u9ec4\u9f50\u9f7f\u9f99";

  static final String TRADITIONAL_ONLY = "\u842c\u6771\u7d72\u5169\u56b4\u500b\u81e8\u70ba\u7fa9\u70cf\u6a02\u55ac\u7fd2\u9109\u66f8\u8cb7\u4e82\u722d\u65bc\u8667\u96f2\u4e9e\u7522\u755d\u89aa\u893b\u5104\u50c5\u5f9e\u5009\u5100\u5011\u50f9\u773e\u512a\u6703\u50b3\u50b7\u502b\u507d\u9ad4\u9918\u4fe0\u4fb6\u50e5\u5075\u5074\u50d1\u5006\u5137\u5109\u50b5\u50be\u511f\u5152\u514c\u862d\u95dc\u8208\u990a\u7378\u5167\u5ca1\u518a\u5beb\u8ecd\u8fb2\u6c96\u6c7a\u6cc1\u51cd\u6de8\u6e96\u6dbc\u6e1b\u6e4a\u51dc\u5e7e\u9cf3\u6191\u51f1\u64ca\u947f\u5283\u5289\u5247\u525b\u5275\u522a\u5225\u524e\u5291\u528d\u5287\u52f8\u8fa6\u52d9\u52d5\u52f5\u52c1\u52de\u52e2\u52f3\u52fb\u5340\u91ab\u83ef\u5354\u55ae\u8ce3\u76e7\u9e75\u885b\u537b\u5ee0\u5ef3\u6b77\u53b2\u58d3\u53ad\u5ec1\u7e23\u53c3\u96d9\u767c\u8b8a\u758a\u8449\u865f\u6b4e\u5f8c\u5687\u5442\u55ce\u5678\u807d\u555f\u5433\u54e1\u55c6\u55da\u8a60\u97ff\u555e\u5660\u55f6\u5629\u55b2\u562e\u559a\u5616\u55c7\u56c0\u5699\u56c9\u562f\u5674\u5718\u5712\u570d\u570b\u5716\u5713\u8056\u5834\u58de\u584a\u5805\u58c7\u58e9\u5862\u58b3\u589c\u58df\u58d8\u58be\u588a\u57e1\u7246\u58ef\u8072\u6bbc\u58fa\u8655\u5099\u5fa9\u982d\u593e\u596a\u734e\u5967\u5a66\u5abd\u5af5\u5ad7\u59cd\u5a6d\u5b08\u5b0c\u5a1b\u5aa7\u5afb\u5b30\u5b0b\u5b38\u5b21\u5b2a\u5b6b\u5b78\u5be7\u5bf6\u5be6\u5bf5\u5be9\u61b2\u5bae\u5bec\u8cd3\u5be2\u5c0d\u5c0b\u5c0e\u58fd\u5c07\u723e\u5875\u5617\u582f\u5c4d\u76e1\u5c64\u5c46\u5c6c\u5c62\u6b72\u8c48\u5d87\u5d17\u5d50\u5cf6\u5dba\u5cfd\u5dd2\u5d84\u5db8\u5dd4\u5e63\u5e25\u5e2b\u5e33\u7c3e\u5e5f\u5e36\u5e40\u5e6b\u4e26\u838a\u6176\u5eec\u5eab\u61c9\u5edf\u9f90\u5ee2\u958b\u7570\u68c4\u5f35\u5f4c\u5f4e\u5f48\u5f37\u6b78\u7576\u9304\u5f65\u5fb9\u5f91\u61b6\u61fa\u6182\u61f7\u614b\u616b\u61ae\u616a\u60b5\u6134\u6190\u7e3d\u6200\u6046\u60e1\u615f\u61e8\u6137\u60fb\u60f1\u6085\u61ab\u9a5a\u61fc\u6158\u61f2\u618a\u611c\u615a\u619a\u6163\u614d\u61a4\u9858\u61f6\u6232\u6230\u6236\u64b2\u57f7\u64f4\u6383\u63da\u64fe\u64ab\u62cb\u6476\u6473\u6384\u6436\u8b77\u5831\u64d4\u64ec\u650f\u63c0\u64c1\u6514\u64f0\u64a5\u64c7\u646f\u6523\u64be\u64bb\u633e\u6493\u64cb\u6399\u64e0\u63ee\u6488\u640d\u64bf\u63db\u6417\u64da\u64c4\u6451\u64f2\u64a3\u647b\u652c\u6519\u64f1\u645f\u652a\u651c\u651d\u64fa\u6416\u6524\u6490\u6506\u64fc\u6522\u6575\u6582\u6578\u9f4b\u9b25\u65ac\u65b7\u7121\u820a\u6642\u66e0\u66c7\u665d\u986f\u6649\u66ec\u66c9\u6688\u6689\u66ab\u8853\u6a38\u6a5f\u6bba\u96dc\u6b0a\u689d\u4f86\u694a\u5091\u6975\u69cb\u6a1e\u68d7\u69cd\u6953\u6ac3\u6ab8\u67f5\u6a19\u68e7\u68df\u6b04\u6a39\u6a23\u6a94\u6a4b\u6a3a\u6a9c\u69f3\u6a01\u5922\u6aa2\u6a13\u6982\u6b16\u6abb\u6ab3\u6a6b\u6afb\u6ae5\u6ad3\u6b61\u6b50\u6bb2\u6b98\u6b9e\u6bae\u6baf\u6bc6\u6bc0\u7562\u6583\u6c08\u6c23\u6c2b\u532f\u6f22\u6c59\u6e6f\u6e9d\u6c92\u7043\u6f1a\u701d\u6dea\u6ec4\u6eec\u6fd8\u6dda\u6fa9\u7027\u7018\u7009\u6f51\u6fa4\u6d87\u6f54\u7051\u7aaa\u6dfa\u6f3f\u6f86\u6fc1\u6e2c\u6fdf\u700f\u6e3e\u6fc3\u6e67\u6fe4\u6f87\u6df6\u6f23\u6e26\u6e19\u6ecc\u6f64\u6f97\u6f32\u6f80\u6fb1\u6df5\u7006\u6f38\u6f01\u6ef2\u6eab\u7063\u6fd5\u6f70\u6ffa\u6efe\u6eef\u6eff\u6ffe\u6feb\u6ff1\u7058\u701f\u7032\u6ff0\u6f5b\u703e\u7015\u6ec5\u71c8\u9748\u707d\u71e6\u7210\u71c9\u7152\u9ede\u7149\u71be\u720d\u721b\u71ed\u7159\u7169\u71d2\u71c1\u71f4\u71d9\u71b1\u7165\u611b\u723a\u727d\u72a2\u72c0\u7377\u7336\u72fd\u7370\u7368\u72f9\u7345\u7344\u7375\u737c\u8c6c\u8c93\u737b\u746a\u74b0\u73fe\u74bd\u74cf\u7463\u74ca\u7464\u96fb\u756b\u66a2\u7587\u7642\u7627\u7658\u760d\u7621\u760b\u75d9\u7662\u7646\u7613\u7647\u763a\u765f\u7671\u766e\u7669\u766c\u7672\u76ba\u76b8\u76de\u9e7d\u76e3\u84cb\u76dc\u76e4\u8457\u775c\u775e\u77bc\u779e\u77da\u77ef\u7926\u78bc\u78da\u786f\u792b\u790e\u7919\u79ae\u7995\u79b0\u798e\u79b1\u798d\u79aa\u96e2\u79bf\u7a08\u7a2e\u7a4d\u7a31\u7a62\u7a69\u7aae\u7aca\u7ac5\u7aaf\u7ac4\u7aa9\u7aba\u7ac7\u8c4e\u7af6\u7be4\u7b46\u7b8b\u7c60\u7bc9\u7be9\u7b8f\u7c4c\u7c3d\u7c21\u7c6e\u7c2b\u7c23\u7c43\u7c6c\u985e\u7cde\u7ce7\u7dca\u7d05\u7e96\u7d04\u7d1a\u7d00\u7def\u7d14\u7db1\u7d0d\u7e31\u7d1b\u7d19\u7d0b\u7d21\u7d10\u7dda\u7df4\u7d44\u7d30\u7e54\u7d42\u7d39\u7d93\u7d81\u7d68\u7d50\u7e5e\u7e6a\u7d66\u7d55\u7d71\u7d79\u7e61\u7e7c\u7e3e\u7dd2\u7e8c\u7e69\u7dad\u7dbf\u7e43\u7d9c\u7dbb\u7da0\u7db4\u7dd8\u7dec\u7e9c\u7ddd\u7dde\u7de9\u7de0\u7e37\u7de8\u7de3\u7e1b\u7e2b\u7e8f\u7e7d\u7e39\u7e35\u7e93\u7e2e\u7e46\u7e5a\u7e55\u7e73\u7db2\u7f85\u7f70\u7f77\u7f88\u7fa5\u7ff9\u8073\u6065\u8076\u807e\u8077\u806f\u8070\u8085\u8178\u819a\u9aaf\u814e\u816b\u8139\u81bd\u52dd\u6727\u81a0\u8108\u81df\u81cd\u8166\u81bf\u8173\u812b\u81c9\u81d8\u81a9\u9a30\u8f3f\u8266\u8259\u85dd\u7bc0\u856a\u8606\u8466\u860b\u8396\u8622\u7e6d\u85a6\u83a2\u854e\u8588\u85ba\u8569\u69ae\u8477\u7192\u852d\u85e5\u840a\u84ee\u7372\u7469\u9daf\u863f\u87a2\u71df\u856d\u85a9\u8525\u8523\u85cd\u9a40\u8594\u85f9\u860a\u865c\u616e\u865b\u87f2\u96d6\u8766\u8755\u87fb\u879e\u8836\u8831\u8823\u883b\u87c4\u8784\u87ec\u87c8\u87bb\u87ce\u91c1\u929c\u88dc\u896f\u8956\u88ca\u896a\u8972\u88dd\u8932\u8938\u8964\u898b\u89c0\u898f\u8993\u8996\u89bd\u89ba\u89f8\u8b7d\u8b04\u8a08\u8a02\u8a8d\u8b4f\u8a0e\u8b93\u8a13\u8b70\u8a0a\u8a18\u8b1b\u8af1\u8b33\u8a1d\u8a25\u8a31\u8a1b\u8ad6\u8a1f\u8af7\u8a2d\u8a2a\u8a23\u8b49\u8a55\u8b58\u8a50\u8a34\u8a3a\u8a5e\u8a54\u8b6f\u8a66\u8a69\u8aa0\u8a71\u8a95\u8a6e\u8a62\u8a72\u8a73\u8a6b\u8aa3\u8a9e\u8aa4\u8a98\u8aaa\u8aa6\u8acb\u8af8\u8afe\u8b80\u8ab2\u8ab0\u8abf\u8ac7\u8b00\u8ae7\u8b02\u8aed\u8b92\u8afa\u8b0e\u8b19\u8b39\u8b3e\u8b2c\u8b1d\u8b20\u8b19\u8b5c\u8b74\u8c9d\u8ca0\u8ca2\u8ca1\u8cac\u8ce2\u6557\u8cec\u8ca8\u8cea\u8ca9\u8caa\u8ca7\u8cfc\u8caf\u8cab\u8cb3\u8ce4\u8cbc\u8cb4\u8cb8\u8cbf\u8cbb\u8cc0\u8cbd\u8cca\u8cc8\u8cc4\u8cc3\u8cc2\u8d13\u8cc7\u8cd1\u8cf4\u8cfd\u8b9a\u8d08\u8d0f\u8d99\u8d95\u8da8\u8e8d\u8e10\u8e64\u8fad\u8faf\u8fae\u908a\u907c\u9054\u9077\u904e\u9081\u904b\u9084\u9019\u9032\u9060\u9055\u9023\u9072\u9069\u9078\u905c\u905e\u908f\u907a\u9059\u9127\u90f5\u9130\u912d\u919e\u91ac\u91cb\u9452\u91dd\u91d8\u91e3\u9223\u9226\u920d\u9214\u9418\u9209\u92c7\u92fc\u9470\u6b3d\u921e\u9264\u9215\u9322\u9435\u9234\u925b\u925a\u92ac\u943a\u9285\u92c1\u9291\u9298\u931a\u9280\u92ea\u93c8\u92b7\u9396\u934b\u93fd\u92d2\u92b3\u932f\u9328\u932b\u947c\u9318\u9326\u9375\u92f8\u9333\u93d8\u93e1\u942e\u9577\u9580\u9583\u9589\u554f\u95d6\u958f\u9592\u9593\u60b6\u9b27\u95a8\u805e\u95a3\u95b1\u95bb\u95e1\u95ca\u968a\u967d\u9670\u9663\u968e\u969b\u9678\u9673\u965d\u9695\u96aa\u96a8\u96b1\u96e3\u96db\u9742\u9727\u973d\u975c\u97d3\u97fb\u9801\u9802\u9805\u9806\u9808\u9811\u9867\u9813\u9812\u980c\u9810\u9871\u9818\u9817\u9838\u9830\u981c\u983b\u9846\u984c\u984d\u984f\u986b\u98a8\u98db\u98e2\u98ef\u98f2\u98fe\u98fd\u98fc\u9905\u9928\u995e\u9943\u9945\u99ac\u99b3\u9a45\u99db\u99d0\u7f75\u9a55\u99f1\u9a57\u9a0e\u9a19\u9a37\u9a5f\u9b5a\u9b6f\u9bae\u9bc9\u9be8\u9ce5\u96de\u9cf4\u9dd7\u9d09\u9d28\u9d1b\u9d3f\u9d3b\u9d5d\u9db4\u9e1a\u9ea5\u9ec3\u9f4a\u9f52\u9f8d";

  /**
   * Created in onAttachedToEngine and also handed to players by the reporting branches, so they
   * can call back over the same channel; cleared on detach.
   */
  private MethodChannel seamlessChannel;

  /**
   * Turns one raw subtitle sample into text. It skips a valid length prefix, decodes as UTF-8,
   * falls back to UTF-16BE on a replacement character, then drops a leading BOM, strips control
   * characters and trims.
   */
  public static String decodeSubtitleSample(@NonNull byte[] sample) {
    int payloadStart = 0;
    int payloadLength = sample.length;
    // Samples may start with a 16-bit big-endian length prefix.
    if (sample.length >= 2) {
      int declaredLength = ((sample[0] & 0xff) << 8) | (sample[1] & 0xff);
      // The prefix is trusted only if it is positive and fits in the bytes after it. For example,
      // with 00 03 followed by 5 bytes, 3 <= 5, so only bytes 2 to 4 are decoded; with 00 09 and 5
      // bytes the whole array is decoded.
      if (declaredLength > 0 && declaredLength <= sample.length - 2) {
        payloadStart = 2;
        payloadLength = declaredLength;
      }
    }
    String value = decodeUtf(sample, payloadStart, payloadLength,
        java.nio.charset.StandardCharsets.UTF_8);
    // A U+FFFD in the UTF-8 result marks malformed input, so the same bytes are decoded again as
    // UTF-16BE. That second result is used whether or not it decodes cleanly.
    if (value.indexOf('\uFFFD') >= 0) {
      value = decodeUtf(sample, payloadStart, payloadLength,
          java.nio.charset.Charset.forName("UTF-16BE"));
    }
    if (!value.isEmpty() && value.charAt(0) == '\uFEFF') {
      value = value.substring(1);
    }
    // Control characters include line breaks, so any newlines inside one sample are removed here;
    // readTextSamples adds its own separators between samples.
    return stripControlChars(value).trim();
  }

  /**
   * Any failure in the String constructor, such as a bad range, gives "" instead of an exception,
   * so one bad sample cannot abort a sampling loop.
   */
  private static String decodeUtf(
      byte[] sample, int offset, int length, java.nio.charset.Charset charset) {
    try {
      return new String(sample, offset, Math.max(0, length), charset);
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * Thin entry point that hands the whole text to ChineseScriptClassifier and returns its score
   * unchanged.
   */
  public static ScriptScore detectChineseScript(@NonNull String text) {
    return ChineseScriptClassifier.classifyText(text);
  }

  /** Removes ISO control characters, copying the text only once one is found. */
  @NonNull
  private static String stripControlChars(@NonNull String text) {
    // Stays null while no control character has been seen, so text without any is returned as the
    // same instance. For "a\tb", the tab at index 1 creates the builder with "a", then 'b' is
    // appended, giving "ab".
    StringBuilder out = null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (Character.isISOControl(c)) {
        if (out == null) {
          out = new StringBuilder(text.length());
          out.append(text, 0, i);
        }
      } else if (out != null) {
        out.append(c);
      }
    }
    return out == null ? text : out.toString();
  }

  /**
   * Immutable result of a script classification. Its fields are copied one by one into the
   * per-track result maps sent to Dart, under keys such as "simplifiedScore", "traditionalScore"
   * and "evidenceChars".
   */
  public static final class ScriptScore {
    final String script;
    final String reason;
    final int simplified;
    final int traditional;
    final String status;
    final int sampleChars;
    final int evidenceChars;
    final int confidence;

    public ScriptScore(String script, String reason, int simplified, int traditional) {
      // The short form fills status "unknown", zero sampleChars and confidence, and sets
      // evidenceChars to the sum of both counts; for example, simplified 3 and traditional 5 give
      // evidenceChars 8.
      this(script, reason, simplified, traditional, "unknown", 0,
          simplified + traditional, 0);
    }

    public ScriptScore(
        String script,
        String reason,
        int simplified,
        int traditional,
        String status,
        int sampleChars,
        int evidenceChars,
        int confidence) {
      this.script = script;
      this.reason = reason;
      this.simplified = simplified;
      this.traditional = traditional;
      this.status = status;
      this.sampleChars = sampleChars;
      this.evidenceChars = evidenceChars;
      this.confidence = confidence;
    }
  }

  /** Provides lookup keys for assets. */
  public interface KeyForAssetFn {
    /** Get the key. */
    String get(String asset);
  }

  /** Provides lookup keys for assets based on a package name. */
  public interface KeyForAssetAndPackageName {
    /** Get the key. */
    String get(String asset, String packageName);
  }

  /**
   * Holds the engine handles captured at attach time; create calls, asset lookups and
   * registerPlayerInstance all read from it, so it must be set before any of them run.
   */
  public static final class FlutterState {
    final Context applicationContext;
    final BinaryMessenger binaryMessenger;
    final KeyForAssetFn keyForAsset;
    final KeyForAssetAndPackageName keyForAssetAndPackageName;
    final TextureRegistry textureRegistry;

    public FlutterState(
        Context applicationContext,
        BinaryMessenger messenger,
        KeyForAssetFn keyForAsset,
        KeyForAssetAndPackageName keyForAssetAndPackageName,
        TextureRegistry textureRegistry) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = messenger;
      this.keyForAsset = keyForAsset;
      this.keyForAssetAndPackageName = keyForAssetAndPackageName;
      this.textureRegistry = textureRegistry;
    }

    public void startListening(VideoPlayerPlugin methodCallHandler, BinaryMessenger messenger) {
      // Installs the given plugin as the handler for every AndroidVideoPlayerApi message on this
      // messenger.
      AndroidVideoPlayerApi.Companion.setUp(messenger, methodCallHandler);
    }

    public void stopListening(BinaryMessenger messenger) {
      // Passing null removes the handler, so later API messages on this messenger no longer reach
      // the plugin.
      AndroidVideoPlayerApi.Companion.setUp(messenger, null);
    }
  }

  private FlutterState flutterState;
  /**
   * Maps each player id to its player. Entries are added only by registerPlayerInstance and
   * removed by dispose or disposeAllPlayers. The platform view factory and the extra channel look
   * players up here by the same id.
   */
  private final LongSparseArray<VideoPlayer> videoPlayers = new LongSparseArray<>();
  /**
   * One options object is passed to every player at creation, so setMixWithOthers writes to the
   * object that all players share.
   */
  private final VideoPlayerOptions sharedOptions = new VideoPlayerOptions();

  /**
   * Starts at 1 and only increases, and is not reset when players are disposed, so an id is never
   * handed out twice while this plugin instance lives.
   */
  private long nextPlayerIdentifier = 1;
  /**
   * Results from worker threads are posted here, because Flutter method channel replies must be
   * sent on the platform (main) thread.
   */
  private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Request ids that Dart asked to cancel. An entry is removed when a reply for that id is posted
   * or when a new inspection with the same id starts; a cancel for an id that never runs stays
   * until then.
   */
  private final java.util.Set<String> cancelledTextInspectionRequests =
      java.util.Collections.synchronizedSet(new java.util.HashSet<>());

  /**
   * Runs every queued danmaku operation for the player, in the order the queue's poll returns
   * them, and logs the count and time taken.
   */
  public static void flushPendingDanmakuOps(@NonNull VideoPlayer player) {
    long t0 = android.os.SystemClock.elapsedRealtime();
    int n = 0;
    // The queue is drained under the same lock the enqueue path uses, so a call queued during a
    // flush waits and is not lost between the last poll and the end of the flush.
    synchronized (player.danmakuPendingLock) {
      Runnable op;
      while ((op = player.pendingDanmakuOps.poll()) != null) {
        op.run();
        n++;
      }
    }
    if (n > 0) {
      io.flutter.Log.d(TAG,
          "[dm] FLUSH count=" + n + " dmHash=" + System.identityHashCode(player.danmakuView));
    }
    // Written even when nothing was queued, so a flush with count=0 still shows in the log.
    io.flutter.Log.d(TAG,
        "[vp-perf] FLUSH pending count=" + n
            + " cost=" + (android.os.SystemClock.elapsedRealtime() - t0) + "ms"
            + " dmHash=" + System.identityHashCode(player.danmakuView));
  }

  /**
   * A danmaku call captured while the player had no view. It is kept in the player's pending queue
   * and replayed by flushPendingDanmakuOps.
   */
  public static final class DanmakuPendingOp implements Runnable {
    private final MethodCall call;
    final String method;
    private final VideoPlayer player;
    private final VideoPlayerPlugin plugin;
    public DanmakuPendingOp(@NonNull MethodCall call, @NonNull VideoPlayer player,
                            @NonNull VideoPlayerPlugin plugin) {
      this.call = call;
      // A null method name is stored as "", so the coalescing comparison in the dm branch can call
      // equals on it safely.
      this.method = call.method == null ? "" : call.method;
      this.player = player;
      this.plugin = plugin;
    }

    @Override
    public void run() {
      // The view is read when the operation runs, not when it was queued; if there is still no
      // view the call is dropped.
      DanmakuView v = player.danmakuView;
      if (v == null) return;
      try {
        // Exceptions from a replayed call are swallowed, so one bad call cannot stop the rest of
        // the flush; the Dart call was already answered with success when it was queued.
        plugin.handleDanmaku(call, v);
      } catch (Throwable ignored) {}
    }
  }

  @Override
  public void initialize() {
    // Disposes and forgets every registered player. The id counter keeps counting, so ids issued
    // after this never repeat earlier ones.
    disposeAllPlayers();
  }

  @Override
  @OptIn(markerClass = UnstableApi.class)
  public long createForPlatformView(@NonNull CreationOptions options) {
    VideoAsset asset = videoAssetWithOptions(options);

    // The id doubles as the channel suffix; for example, id 3 gives "3" for both the event channel
    // and the instance API set up in registerPlayerInstance.
    long id = nextPlayerIdentifier++;
    String channelSuffix = Long.toString(id);

    VideoPlayer player =
        PlatformViewVideoPlayer.create(
            flutterState.applicationContext,
            VideoPlayerEventCallbacks.bindTo(flutterState.binaryMessenger, channelSuffix),
            asset,
            sharedOptions);
    registerPlayerInstance(player, id);
    // Only the player id is returned; the platform view later finds the player by this id through
    // videoPlayers::get.
    return id;
  }

  @NonNull
  @OptIn(markerClass = UnstableApi.class)
  @Override
  public TexturePlayerIds createForTextureView(@NonNull CreationOptions options) {
    VideoAsset asset = videoAssetWithOptions(options);

    long id = nextPlayerIdentifier++;
    String channelSuffix = Long.toString(id);
    // A new surface producer is made per player, and its own id, distinct from the player id, is
    // what Dart uses to show the texture.
    TextureRegistry.SurfaceProducer handle = flutterState.textureRegistry.createSurfaceProducer();
    VideoPlayer player =
        TextureVideoPlayer.create(
            flutterState.applicationContext,
            VideoPlayerEventCallbacks.bindTo(flutterState.binaryMessenger, channelSuffix),
            handle,
            asset,
            sharedOptions);
    registerPlayerInstance(player, id);
    return new TexturePlayerIds(id, handle.id());
  }

  @Override
  public void dispose(long playerId) {
    // getPlayer throws IllegalStateException for an unknown id before remove runs, so a bad id
    // leaves the map unchanged.
    getPlayer(playerId).dispose();
    videoPlayers.remove(playerId);
  }

  @Override
  public void setMixWithOthers(boolean mixWithOthers) {
    sharedOptions.mixWithOthers = mixWithOthers;
  }

  @Override
  @NonNull
  public String getLookupKeyForAsset(@NonNull String asset, @Nullable String packageName) {
    // A null package name selects the one-argument lookup; otherwise the package-aware lookup is
    // used.
    return packageName == null
        ? flutterState.keyForAsset.get(asset)
        : flutterState.keyForAssetAndPackageName.get(asset, packageName);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    final FlutterLoader loader = FlutterInjector.instance().flutterLoader();
    // Both method references bind to FlutterLoader.getLookupKeyForAsset, one to its one-argument
    // form and one to its two-argument form, to match the two interfaces.
    flutterState =
        new FlutterState(
            binding.getApplicationContext(),
            binding.getBinaryMessenger(),
            loader::getLookupKeyForAsset,
            loader::getLookupKeyForAsset,
            binding.getTextureRegistry());
    flutterState.startListening(this, binding.getBinaryMessenger());

    binding
        .getPlatformViewRegistry()
        .registerViewFactory(
            "plugins.flutter.dev/video_player_android",
            new PlatformVideoViewFactory(videoPlayers::get));

    seamlessChannel = new MethodChannel(binding.getBinaryMessenger(), "com.example.player_app/vp_seamless");
    // Dispatches on the method name; each branch replies exactly once and returns, and a name that
    // matches no branch falls through to notImplemented.
    seamlessChannel.setMethodCallHandler((call, result) -> {
      if ("setMediaUrl".equals(call.method)) {
        try {
          // Read as Number because Dart integers can arrive as either Integer or Long, depending
          // on their size.
          Number id = call.argument("playerId");
          String url = call.argument("url");
          if (id == null || url == null) {
            result.error("ARG", "playerId/url required", null);
            return;
          }
          VideoPlayer p = videoPlayers.get(id.longValue());
          if (p != null) {
            p.setMediaUrlSeamless(url);
            result.success(null);
          } else {
            result.error("NO_PLAYER", "no player " + id, null);
          }
        } catch (Throwable ex) {
          result.error("SEAMLESS", ex.getMessage(), null);
        }
        return;
      }
      if ("enableTracksReporting".equals(call.method)) {
        try {
          Number id = call.argument("playerId");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            // The channel itself is passed so the player can send track reports back over it,
            // tagged with this id.
            p.enableTracksReporting(seamlessChannel, id.longValue());
            result.success(null);
          } else {
            result.error("NO_PLAYER", "no player", null);
          }
        } catch (Throwable ex) {
          result.error("TRACKS_REPORT", ex.getMessage(), null);
        }
        return;
      }
      if ("enableFirstFrameReporting".equals(call.method)) {
        try {
          Number id = call.argument("playerId");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            p.enableFirstFrameReporting(seamlessChannel, id.longValue());
            result.success(null);
          } else {
            result.error("NO_PLAYER", "no player", null);
          }
        } catch (Throwable ex) {
          result.error("FIRST_FRAME_REPORT", ex.getMessage(), null);
        }
        return;
      }
      if ("getVideoColorLabel".equals(call.method)) {
        try {
          Number id = call.argument("playerId");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            result.success(p.videoColorLabel());
          } else {
            result.error("NO_PLAYER", "no player", null);
          }
        } catch (Throwable ex) {
          result.error("VIDEO_COLOR", ex.getMessage(), null);
        }
        return;
      }
      if ("getTextTracks".equals(call.method)) {
        try {
          Number id = call.argument("playerId");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            result.success(p.getTextTracks());
          } else {
            result.error("NO_PLAYER", "no player", null);
          }
        } catch (Throwable ex) {
          result.error("TEXT_TRACKS", ex.getMessage(), null);
        }
        return;
      }
      if ("getAudioTracksFull".equals(call.method)) {
        try {
          Number id = call.argument("playerId");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            result.success(p.getAudioTracksFull());
          } else {
            result.error("NO_PLAYER", "no player", null);
          }
        } catch (Throwable ex) {
          result.error("AUDIO_TRACKS_FULL", ex.getMessage(), null);
        }
        return;
      }
      if ("cancelTextTrackInspection".equals(call.method)) {
        // Always replies success, even for a missing or empty id. The worker thread is not
        // stopped; only the reply it later posts is changed.
        String requestId = call.argument("requestId");
        if (requestId != null && !requestId.isEmpty()) {
          cancelledTextInspectionRequests.add(requestId);
          io.flutter.Log.d(TAG, "[tracks] inspectTextTrackScripts cancel request=" + requestId);
        }
        result.success(null);
        return;
      }
      if ("inspectTextTrackScripts".equals(call.method)) {
        final String requestId = call.argument("requestId");
        final String url = call.argument("url");
        final Map<String, String> headers = call.argument("headers");
        final List<Map<String, Object>> tracks = call.argument("tracks");
        if (requestId == null || url == null || tracks == null) {
          result.error("ARG", "requestId/url/tracks required", null);
          return;
        }
        // A stale cancel left over from an earlier request with the same id is dropped, so it
        // cannot cancel this new one.
        cancelledTextInspectionRequests.remove(requestId);
        final boolean local = isLocalMediaUrl(url);
        io.flutter.Log.d(
            TAG,
            "[tracks] inspectTextTrackScripts ENTER request="
                + requestId
                + " local="
                + local
                + " targets="
                + tracks.size()
                + " url="
                + shortUrl(url));
        new Thread(
                () -> {
                  long t0 = android.os.SystemClock.elapsedRealtime();
                  try {
                    List<Map<String, Object>> out =
                        local
                            ? sampleTextTrackScripts(url, headers, tracks)
                            : RemoteSubtitleSampler.sample(url, headers, tracks);
                    // Normalizing makes the reply list one entry per requested track, in request
                    // order, whatever the sampler returned.
                    out = normalizeTextInspectionResult(tracks, out);
                    io.flutter.Log.d(
                        TAG,
                        "[tracks] inspectTextTrackScripts thread result request="
                            + requestId
                            + " count="
                            + out.size()
                            + " cost="
                            + (android.os.SystemClock.elapsedRealtime() - t0)
                            + "ms");
                    final List<Map<String, Object>> finalOut = out;
                    mainHandler.post(() -> {
                      // Cancellation is checked only when the reply is about to be sent, on the
                      // main thread. A request cancelled during sampling therefore still waits for
                      // the worker, then answers with every track "cancelled".
                      if (cancelledTextInspectionRequests.remove(requestId)) {
                        io.flutter.Log.d(
                            TAG,
                            "[tracks] inspectTextTrackScripts post cancelled request=" + requestId);
                        result.success(
                            normalizeTextInspectionResult(
                                tracks, buildUnknownTextSamples(tracks, "cancelled")));
                      } else {
                        result.success(finalOut);
                      }
                    });
                  } catch (Throwable ex) {
                    io.flutter.Log.d(
                        TAG,
                        "[tracks] inspectTextTrackScripts thread fail request="
                            + requestId
                            + " reason="
                            + ex.getClass().getSimpleName()
                            + " msg="
                            + ex.getMessage()
                            + " cost="
                            + (android.os.SystemClock.elapsedRealtime() - t0)
                            + "ms");
                    mainHandler.post(() -> {
                      // A failed inspection still replies success, with every track unknown and
                      // reason "inspect_error", which maps to status "error"; a request cancelled
                      // before this runs gets every track "cancelled", as on the success path.
                      String reason = cancelledTextInspectionRequests.remove(requestId)
                          ? "cancelled"
                          : "inspect_error";
                      result.success(
                          normalizeTextInspectionResult(
                              tracks, buildUnknownTextSamples(tracks, reason)));
                    });
                  }
                },
                "vp-text-track-inspector")
            .start();
        return;
      }
      // An older form of inspection with no request id. It has no cancellation and no
      // normalization, so the reply is the sampler's raw list.
      if ("sampleTextTrackScripts".equals(call.method)) {
        final String url = call.argument("url");
        final Map<String, String> headers = call.argument("headers");
        final List<Map<String, Object>> tracks = call.argument("tracks");
        if (url == null || tracks == null) {
          result.error("ARG", "url/tracks required", null);
          return;
        }
        final boolean local = isLocalMediaUrl(url);
        io.flutter.Log.d(
            TAG,
            "[tracks] sampleTextTrackScripts ENTER local="
                + local
                + " targets="
                + tracks.size()
                + " url="
                + shortUrl(url));
        // Remote and local failures reply differently: a remote failure replies success with every
        // track unknown and reason "remote_sampler_error", while a local failure replies with a
        // SAMPLE_TEXT error.
        if (!local) {
          new Thread(
                  () -> {
                    long t0 = android.os.SystemClock.elapsedRealtime();
                    io.flutter.Log.d(
                        TAG,
                        "[tracks] sampleTextTrackScripts remote thread start targets="
                            + tracks.size()
                            + " url="
                            + shortUrl(url));
                    try {
                      final List<Map<String, Object>> out =
                          RemoteSubtitleSampler.sample(url, headers, tracks);
                      io.flutter.Log.d(
                          TAG,
                          "[tracks] sampleTextTrackScripts remote thread result count="
                              + out.size()
                              + " cost="
                              + (android.os.SystemClock.elapsedRealtime() - t0)
                              + "ms");
                      mainHandler.post(
                          () -> {
                            io.flutter.Log.d(
                                TAG, "[tracks] sampleTextTrackScripts remote post success");
                            result.success(out);
                          });
                    } catch (Throwable ex) {
                      io.flutter.Log.d(
                          TAG,
                          "[tracks] sampleTextTrackScripts remote thread fail reason="
                              + ex.getClass().getSimpleName()
                              + " msg="
                              + ex.getMessage()
                              + " cost="
                              + (android.os.SystemClock.elapsedRealtime() - t0)
                              + "ms");
                      mainHandler.post(
                          () -> {
                            io.flutter.Log.d(
                                TAG, "[tracks] sampleTextTrackScripts remote post unknown");
                            result.success(buildUnknownTextSamples(tracks, "remote_sampler_error"));
                          });
                    }
                  },
                  "vp-remote-subtitle-sampler")
              .start();
          return;
        }
        new Thread(
                () -> {
                  long t0 = android.os.SystemClock.elapsedRealtime();
                  io.flutter.Log.d(
                      TAG,
                      "[tracks] sampleTextTrackScripts local thread start targets="
                          + tracks.size()
                          + " url="
                          + shortUrl(url));
                  try {
                    final List<Map<String, Object>> out = sampleTextTrackScripts(url, headers, tracks);
                    io.flutter.Log.d(
                        TAG,
                        "[tracks] sampleTextTrackScripts local thread result count="
                            + out.size()
                            + " cost="
                            + (android.os.SystemClock.elapsedRealtime() - t0)
                            + "ms");
                    mainHandler.post(
                        () -> {
                          io.flutter.Log.d(
                              TAG, "[tracks] sampleTextTrackScripts local post success");
                          result.success(out);
                        });
                  } catch (Throwable ex) {
                    io.flutter.Log.d(
                        TAG,
                        "[tracks] sampleTextTrackScripts local thread fail reason="
                            + ex.getClass().getSimpleName()
                            + " msg="
                            + ex.getMessage()
                            + " cost="
                            + (android.os.SystemClock.elapsedRealtime() - t0)
                            + "ms");
                    mainHandler.post(
                        () -> {
                          io.flutter.Log.d(TAG, "[tracks] sampleTextTrackScripts local post error");
                          // The catch parameter is effectively final, so the posted lambda can
                          // read its message after the worker thread has moved on.
                          result.error("SAMPLE_TEXT", ex.getMessage(), null);
                        });
                  }
                },
                "vp-subtitle-sampler")
            .start();
        return;
      }
      if ("selectTextTrack".equals(call.method)) {
        try {
          Number id = call.argument("playerId");
          Number group = call.argument("groupIndex");
          Number track = call.argument("trackIndex");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            // Both indices present means "select this track". Cue reporting is switched on before
            // the selection, so cues from the new track can be reported; a missing index means
            // "turn subtitles off".
            if (group != null && track != null) {
              p.enableCueReporting(seamlessChannel, id.longValue());
              p.selectTextTrack(group.intValue(), track.intValue());
            } else {
              p.disableTextTrack();
            }
            result.success(null);
          } else {
            result.error("NO_PLAYER", "no player", null);
          }
        } catch (Throwable ex) {
          result.error("SELECT_TEXT", ex.getMessage(), null);
        }
        return;
      }
      // Every method whose name starts with "dm" is routed here. Calls for an unknown player are
      // logged and still answered with success, so Dart never waits on them.
      if (call.method != null && call.method.startsWith("dm")) {
        try {
          Number id = call.argument("playerId");
          VideoPlayer p = id == null ? null : videoPlayers.get(id.longValue());
          if (p != null) {
            DanmakuView v = p.danmakuView;
            if (v == null) {
              // No view yet: queue the call, keeping only the latest of each state-setting method.
              String m = call.method;
              boolean coalesce = "dmSetData".equals(m) || "dmSetEnabled".equals(m)
                  || "dmSetAlpha".equals(m) || "dmSetFontScale".equals(m)
                  || "dmSetArea".equals(m) || "dmSetTypeVisible".equals(m)
                  || "dmSetPlaySpeed".equals(m)
                  || "dmSetPlaying".equals(m)
                  || "dmReset".equals(m)
                  || "dmUpdateTime".equals(m);
              int qsize;
              synchronized (p.danmakuPendingLock) {
                // Coalescing removes every queued operation with the same method before adding the
                // new one, so the latest call also moves to the end of the queue. For example,
                // queuing dmSetAlpha, dmShoot, dmSetAlpha leaves dmShoot followed by the second
                // dmSetAlpha. Non-coalesced calls such as dmShoot are all kept.
                if (coalesce) {
                  java.util.Iterator<Runnable> it = p.pendingDanmakuOps.iterator();
                  while (it.hasNext()) {
                    Runnable r = it.next();
                    if (r instanceof DanmakuPendingOp
                        && ((DanmakuPendingOp) r).method.equals(call.method)) {
                      it.remove();
                    }
                  }
                }
                p.pendingDanmakuOps.add(new DanmakuPendingOp(call, p, this));
                // Read inside the lock so the logged size matches the queue just after this add.
                qsize = p.pendingDanmakuOps.size();
              }
              io.flutter.Log.d(TAG,
                  "[dm] QUEUE method=" + call.method + " pid=" + id + " coalesce=" + coalesce
                      + " qsize=" + qsize + (m.equals("dmSetData")
                      ? " items=" + ((call.argument("items") instanceof java.util.List)
                      ? ((java.util.List<?>) call.argument("items")).size() : -1) : ""));
              result.success(null);
              return;
            }
            if ("dmSetData".equals(call.method)) {
              Object a = call.argument("items");
              io.flutter.Log.d(TAG,
                  "[dm] DIRECT dmSetData pid=" + id + " items="
                      + (a instanceof java.util.List ? ((java.util.List<?>) a).size() : -1)
                      + " dmHash=" + System.identityHashCode(v));
            }
            // Runs on the platform thread that delivered the call, with no queue involved.
            handleDanmaku(call, v);
            result.success(null);
          } else {
            io.flutter.Log.d(TAG,
                "[dm] DROP no-player method=" + call.method + " pid=" + id);
            result.success(null);
          }
        } catch (Throwable ex) {
          io.flutter.Log.e(TAG, "[dm] EXCEPTION method=" + call.method, ex);
          result.error("DANMAKU", ex.getMessage(), null);
        }
        return;
      }
      result.notImplemented();
    });
  }

  public void onDestroy() {
    // Releases resources acquired for all instances of VideoPlayer.
    disposeAllPlayers();
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    if (flutterState == null) {
      io.flutter.Log.wtf(TAG, "Detached from the engine before registering to it.");
    }
    // Unregisters the API handler and the extra channel before disposing players, so no new calls
    // arrive while players are torn down.
    flutterState.stopListening(binding.getBinaryMessenger());
    flutterState = null;
    if (seamlessChannel != null) {
      seamlessChannel.setMethodCallHandler(null);
      seamlessChannel = null;
    }
    onDestroy();
  }

  /**
   * Each player's own dispose runs first, then the whole map is cleared at once instead of
   * removing entries while iterating.
   */
  private void disposeAllPlayers() {
    for (int i = 0; i < videoPlayers.size(); i++) {
      videoPlayers.valueAt(i).dispose();
    }
    videoPlayers.clear();
  }

  private void registerPlayerInstance(VideoPlayer player, long playerId) {
    final BinaryMessenger messenger = flutterState.binaryMessenger;
    final String channelSuffix = Long.toString(playerId);
    // Routes this player's instance API messages, on the channel named with its id suffix, to the
    // player.
    VideoPlayerInstanceApi.Companion.setUp(messenger, player, channelSuffix);
    // On dispose, the player runs this handler, which passes null to unregister its instance
    // channel so later messages for this id are not delivered to a disposed player.
    player.setDisposeHandler(() -> VideoPlayerInstanceApi.Companion.setUp(messenger, null, channelSuffix));
    // The player id from nextPlayerIdentifier is also the key callers use.
    videoPlayers.put(playerId, player);
  }

  @NonNull
  private VideoAsset videoAssetWithOptions(@NonNull CreationOptions options) {
    // The URI prefix decides the asset kind: "asset:" selects a bundled asset and "rtsp:" a
    // stream; everything else is treated as a remote URL with headers and a user agent.
    String uri = options.getUri();
    if (uri.startsWith("asset:")) {
      return VideoAsset.fromAssetUrl(uri);
    } else if (uri.startsWith("rtsp:")) {
      return VideoAsset.fromRtspUrl(uri);
    } else {
      VideoAsset.StreamingFormat streamingFormat = VideoAsset.StreamingFormat.UNKNOWN;
      PlatformVideoFormat formatHint = options.getFormatHint();
      if (formatHint != null) {
        // Only the SS, DASH and HLS hints change the format; no hint, or any other hint value,
        // leaves it UNKNOWN.
        switch (formatHint) {
          case SS:
            streamingFormat = VideoAsset.StreamingFormat.SMOOTH;
            break;
          case DASH:
            streamingFormat = VideoAsset.StreamingFormat.DYNAMIC_ADAPTIVE;
            break;
          case HLS:
            streamingFormat = VideoAsset.StreamingFormat.HTTP_LIVE;
            break;
        }
      }
      return VideoAsset.fromRemoteUrl(
          uri, streamingFormat, options.getHttpHeaders(), options.getUserAgent());
    }
  }

  @NonNull
  private VideoPlayer getPlayer(long playerId) {
    VideoPlayer player = videoPlayers.get(playerId);
    if (player != null) {
      return player;
    }
    // For example, id 7 with no players registered gives "No player found with playerId <7> and no
    // active players created by the plugin."
    String msg = "No player found with playerId <" + playerId + ">";
    if (videoPlayers.size() == 0) {
      msg += " and no active players created by the plugin.";
    }
    throw new IllegalStateException(msg);
  }

  @NonNull
  private static String shortUrl(@Nullable String url) {
    if (url == null) return "";
    // Keeps log lines short by keeping only the first 96 characters of long URLs.
    return url.length() <= 96 ? url : url.substring(0, 96);
  }

  @NonNull
  static List<Map<String, Object>> buildUnknownTextSamples(
      @NonNull List<Map<String, Object>> tracks, @NonNull String reason) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> t : tracks) {
      Map<String, Object> sample = new HashMap<>();
      sample.put("groupIndex", intValue(t.get("groupIndex"), -1));
      sample.put("trackIndex", intValue(t.get("trackIndex"), -1));
      sample.put("id", stringValue(t.get("id")));
      sample.put("script", "unknown");
      sample.put("reason", reason);
      sample.put("sampleChars", 0);
      sample.put("evidenceChars", 0);
      sample.put("confidence", 0);
      sample.put("simplifiedScore", 0);
      sample.put("traditionalScore", 0);
      out.add(sample);
    }
    // Logged once per call, not once per track.
    Log.d(TAG, "[tracks] subtitle sampler skip reason=" + reason);
    return out;
  }

  @NonNull
  private static List<Map<String, Object>> normalizeTextInspectionResult(
      @NonNull List<Map<String, Object>> requested, @Nullable List<Map<String, Object>> raw) {
    Map<String, Map<String, Object>> byTrack = new HashMap<>();
    if (raw != null) {
      for (Map<String, Object> value : raw) {
        // If two raw entries share a key, the later one replaces the earlier.
        byTrack.put(trackKey(value.get("groupIndex"), value.get("trackIndex")), value);
      }
    }
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> target : requested) {
      String key = trackKey(target.get("groupIndex"), target.get("trackIndex"));
      Map<String, Object> value = byTrack.get(key);
      Map<String, Object> item = new HashMap<>();
      item.put("groupIndex", intValue(target.get("groupIndex"), -1));
      item.put("trackIndex", intValue(target.get("trackIndex"), -1));
      item.put("id", stringValue(target.get("id")));
      if (value != null) {
        // Values from the sampler override the requested fields, including groupIndex, trackIndex
        // and id if it supplied them.
        item.putAll(value);
      }
      String script = stringValue(item.get("script"));
      String reason = stringValue(item.get("reason"));
      String status = stringValue(item.get("status"));
      if (status.isEmpty()) {
        // A missing status is derived from script and reason. For a requested track with no raw
        // match, script and reason are both "", so inspectionStatus returns "error".
        status = inspectionStatus(script, reason);
      }
      item.put("status", status);
      // Missing counts and scores default to 0, so every returned entry carries the same numeric
      // keys.
      if (!item.containsKey("sampleChars")) item.put("sampleChars", 0);
      if (!item.containsKey("evidenceChars")) item.put("evidenceChars", 0);
      if (!item.containsKey("confidence")) item.put("confidence", 0);
      if (!item.containsKey("simplifiedScore")) item.put("simplifiedScore", 0);
      if (!item.containsKey("traditionalScore")) item.put("traditionalScore", 0);
      out.add(item);
    }
    StringBuilder debug = new StringBuilder();
    for (Map<String, Object> item : out) {
      if (debug.length() > 0) debug.append(',');
      debug.append(item.get("status"))
          .append('/')
          .append(item.get("script"))
          .append('/')
          .append(item.get("reason"))
          .append("(chars=")
          .append(item.get("sampleChars"))
          .append(",evidence=")
          .append(item.get("evidenceChars"))
          .append(",confidence=")
          .append(item.get("confidence"))
          .append(')');
    }
    Log.d(TAG, "[tracks] inspectTextTrackScripts normalized result=" + debug);
    return out;
  }

  @NonNull
  private static String inspectionStatus(@Nullable String script, @Nullable String reason) {
    if ("simplified".equals(script) || "traditional".equals(script)) return "resolved";
    String r = reason == null ? "" : reason;
    if (r.contains("cancel")) return "cancelled";
    // Substring matching lets longer reasons map too; for example, "extractor_track_not_found"
    // contains "track_not_found" and so is "unsupported".
    if (r.contains("encrypted")
        || r.contains("not_hls")
        || r.contains("unknown_type")
        || r.contains("no_text_tracks")
        || r.contains("track_not_found")
        || r.contains("limit_exceeded")
        || r.contains("budget_exhausted")) {
      return "unsupported";
    }
    if ("score_insufficient".equals(r)
        || r.contains("score_insufficient")
        || r.contains("empty_sample")
        || r.contains("metadata_ambiguous")) {
      return "unknown";
    }
    return "error";
  }

  @NonNull
  private static String trackKey(@Nullable Object groupIndex, @Nullable Object trackIndex) {
    // Non-numeric or missing indices become -1; for example, (2, null) gives "2:-1". Tracks that
    // both lack indices therefore share one key.
    return intValue(groupIndex, -1) + ":" + intValue(trackIndex, -1);
  }

  private static int intValue(@Nullable Object value, int fallback) {
    if (value instanceof Number) {
      // A Double is truncated toward zero; for example, 2.7 becomes 2.
      return ((Number) value).intValue();
    }
    return fallback;
  }

  @NonNull
  private static String stringValue(@Nullable Object value) {
    return value == null ? "" : value.toString();
  }

  private static boolean isLocalMediaUrl(@NonNull String url) {
    return url.startsWith("file://") || url.startsWith("/");
  }

  @NonNull
  private List<Map<String, Object>> sampleTextTrackScripts(
      @NonNull String url,
      @Nullable Map<String, String> headers,
      @NonNull List<Map<String, Object>> tracks)
      throws IOException {
    long t0 = android.os.SystemClock.elapsedRealtime();
    // One extractor serves every requested track; the finally block releases it even if
    // setDataSource or a read throws.
    android.media.MediaExtractor extractor = new android.media.MediaExtractor();
    try {
      if (url.startsWith("file://")) {
        extractor.setDataSource(
            flutterState.applicationContext, android.net.Uri.parse(url), null);
      } else if (url.startsWith("/")) {
        extractor.setDataSource(url);
      } else {
        extractor.setDataSource(url, headers == null ? new HashMap<>() : headers);
      }
      List<Map<String, Object>> out = new ArrayList<>();
      for (Map<String, Object> target : tracks) {
        int groupIndex = intValue(target.get("groupIndex"), -1);
        int trackIndex = intValue(target.get("trackIndex"), -1);
        int ordinal = intValue(target.get("ordinal"), -1);
        String id = stringValue(target.get("id"));
        // A track the extractor cannot match still gets an entry, with reason
        // "extractor_track_not_found", so the output has one entry per requested track.
        int extractorTrackIndex = findExtractorTextTrack(extractor, id, ordinal);
        Map<String, Object> sample = new HashMap<>();
        sample.put("groupIndex", groupIndex);
        sample.put("trackIndex", trackIndex);
        sample.put("id", id);
        if (extractorTrackIndex < 0) {
          sample.put("script", "unknown");
          sample.put("reason", "extractor_track_not_found");
          out.add(sample);
          continue;
        }
        // Reads at most 24 samples. The 1200-character limit is checked before each read, so the
        // text can exceed 1200 by the last sample added.
        String text = readTextSamples(extractor, extractorTrackIndex, 24, 1200);
        ScriptScore score = detectChineseScript(text);
        Log.d(
            TAG,
            "[tracks] local subtitle sample group="
                + groupIndex
                + " idx="
                + trackIndex
                + " chars="
                + text.length()
                + " cjk="
                + ChineseScriptClassifier.countCjkChars(text)
                + " evidence="
                + score.evidenceChars
                + " confidence="
                + score.confidence
                + " script="
                + score.script
                + "/"
                + score.reason
                + " rawSnippet="
                + ChineseScriptClassifier.rawSnippet(text)
                + " snippet="
                + ChineseScriptClassifier.debugSnippet(text));
        sample.put("script", score.script);
        sample.put("reason", score.reason);
        sample.put(
            "sampleChars", score.sampleChars > 0 ? score.sampleChars : text.length());
        sample.put("evidenceChars", score.evidenceChars);
        sample.put("confidence", score.confidence);
        sample.put("simplifiedScore", score.simplified);
        sample.put("traditionalScore", score.traditional);
        out.add(sample);
      }
      Log.d(
          TAG,
          "[tracks] subtitle sampler done count="
              + out.size()
              + " cost="
              + (android.os.SystemClock.elapsedRealtime() - t0)
              + "ms");
      return out;
    } finally {
      extractor.release();
    }
  }

  /**
   * Returns the extractor index of the first text track whose "track-id" equals the target id, or
   * whose position among text tracks equals ordinal. For tracks [video, audio, text, text] with an
   * empty id and ordinal 1, the second text track matches, so 3 is returned. An ordinal of -1
   * never matches, and -1 is returned when nothing does.
   */
  private int findExtractorTextTrack(
      @NonNull android.media.MediaExtractor extractor,
      @NonNull String targetId,
      int ordinal) {
    int seenText = 0;
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      android.media.MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.containsKey(android.media.MediaFormat.KEY_MIME)
          ? format.getString(android.media.MediaFormat.KEY_MIME)
          : "";
      if (!isTextMime(mime)) continue;
      // The numeric "track-id" is compared as a string, so the Dart id must be its decimal form.
      String id = format.containsKey("track-id") ? String.valueOf(format.getInteger("track-id")) : "";
      if ((!targetId.isEmpty() && targetId.equals(id)) || seenText == ordinal) return i;
      seenText++;
    }
    return -1;
  }

  private boolean isTextMime(@Nullable String mime) {
    if (mime == null) return false;
    return mime.startsWith("text/")
        || mime.startsWith("application/")
            && (mime.contains("tx3g")
                || mime.contains("subrip")
                || mime.contains("ttml")
                || mime.contains("cea")
                || mime.contains("webvtt")
                || mime.contains("x-quicktime-tx3g"));
  }

  @NonNull
  private String readTextSamples(
      @NonNull android.media.MediaExtractor extractor,
      int trackIndex,
      int maxSamples,
      int maxChars) {
    StringBuilder text = new StringBuilder();
    int samples = 0;
    ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
    // Selecting only this track makes readSampleData return its samples; it is unselected in
    // finally so the next track read from the same extractor starts alone.
    extractor.selectTrack(trackIndex);
    try {
      // Starting from the beginning keeps the sample independent of where an earlier track read
      // stopped.
      extractor.seekTo(0, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      do {
        if (samples >= maxSamples || text.length() >= maxChars) break;
        buffer.clear();
        int sampleSize = extractor.readSampleData(buffer, 0);
        if (sampleSize < 0) break;
        // In a do-while, continue jumps to advance(), so skipped samples still move the extractor
        // forward and cannot cause an endless loop.
        if (extractor.getSampleTrackIndex() != trackIndex) continue;
        if (sampleSize <= 0) continue;
        byte[] bytes = new byte[sampleSize];
        buffer.position(0);
        buffer.get(bytes, 0, sampleSize);
        {
          String decoded = decodeSubtitleSample(bytes);
          if (!decoded.isEmpty()) {
            if (text.length() > 0) text.append('\n');
            text.append(decoded);
          }
        }
        // Counts every non-empty sample read, including ones that decode to empty text, so the
        // 24-sample limit also caps reading when the samples hold no text.
        samples++;
      } while (extractor.advance());
    } finally {
      extractor.unselectTrack(trackIndex);
    }
    return text.toString();
  }

  /**
   * Missing arguments fall back to the given default; a non-numeric value makes the Number cast
   * throw.
   */
  private static float floatArg(MethodCall call, String key, float def) {
    Number n = call.argument(key);
    return n == null ? def : n.floatValue();
  }

  private static long longArg(MethodCall call, String key) {
    Number n = call.argument(key);
    // A missing argument reads as time 0.
    return n == null ? 0L : n.longValue();
  }

  /**
   * Applies one danmaku call to a view. It is called directly from the channel handler when a view
   * exists, and later from DanmakuPendingOp for queued calls.
   */
  public void handleDanmaku(@NonNull MethodCall call, @NonNull DanmakuView v) {
    switch (call.method) {
      case "dmSetData": {
        List<Object> raw = call.argument("items");
        List<DanmakuView.DmDto> list = new ArrayList<>();
        if (raw != null) {
          for (Object o : raw) {
            // Non-map entries are skipped. A map missing time, color or type gets 0.0, 0xffffffff
            // (opaque white as an ARGB int) or 1, while a non-numeric value makes the cast throw
            // and fails the whole call.
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            Object ct = m.get("content");
            Number t = (Number) m.get("time");
            Number c = (Number) m.get("color");
            Number ty = (Number) m.get("type");
            list.add(new DanmakuView.DmDto(
                ct == null ? null : ct.toString(),
                t == null ? 0.0 : t.doubleValue(),
                c == null ? 0xffffffff : c.intValue(),
                ty == null ? 1 : ty.intValue()));
          }
        }
        v.setData(list);
        return;
      }
      case "dmShoot": {
        String text = call.argument("text");
        Number color = call.argument("color");
        v.shoot(text == null ? "" : text, color == null ? 0xffffffff : color.intValue());
        return;
      }
      case "dmUpdateTime":
        v.updateTime(longArg(call, "ms"));
        return;
      case "dmReset":
        v.reset(longArg(call, "ms"));
        return;
      case "dmSetPlaying":
        // Only Boolean.TRUE turns this on; a missing or non-boolean value means false.
        v.setPlaying(Boolean.TRUE.equals(call.argument("value")));
        return;
      case "dmSetPlaySpeed":
        v.setPlaySpeed(floatArg(call, "value", 1f));
        return;
      case "dmSetAlpha":
        v.setDanmakuAlpha(floatArg(call, "value", 1f));
        return;
      case "dmSetArea":
        v.setArea(floatArg(call, "value", 1f));
        return;
      case "dmSetFontScale":
        v.setFontScale(floatArg(call, "value", 1f));
        return;
      case "dmSetTypeVisible":
        // The hide flags are inverted into visible flags, so any flag that is absent leaves that
        // danmaku type shown.
        v.setTypeVisible(!Boolean.TRUE.equals(call.argument("hideTop")),
            !Boolean.TRUE.equals(call.argument("hideBottom")),
            !Boolean.TRUE.equals(call.argument("hideScroll")));
        return;
      case "dmSetEnabled":
        v.setDanmakuEnabled(Boolean.TRUE.equals(call.argument("value")));
        return;
      // An unrecognised dm method does nothing here, and the caller still answers it with success.
      default:
    }
  }
}
